/*
 * Runs the game's front end on a single canvas: the frame loop in run repaints, then calls
 * updateFrame, and both paint and updateFrame dispatch on the shared screenState to per-screen
 * update and paint methods for the splash, title, list menus, team grid, practice editor,
 * formation table, cup stages and text messages. Key presses are queued by keyPressed and read
 * with consumeKey, which empties the queue on a match. Assets come from packed archives through
 * openResource and readResource, and team sprites are rebuilt by patching a PNG palette with team
 * colours. Settings, the custom team and cup progress are kept in record stores. Score uploads run
 * on a second thread that re-enters run. Fields such as cursorIndex, animIndex, subState and
 * keyState mean different things on different screens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Each screen is a screenState value with matching branches in updateFrame and paint. Moving to
 * another screen means setting screenState, usually through showListMenu or showMenu, which also
 * reset the cursor and key state.
 */
public class GameScreen extends MainCanvas implements Runnable, CommandListener {
	private Display display;
	private static GameMidlet midlet;
	public static boolean pauseRequested;
	/**
	 * Outside two-player mode, keyPressed stores the held direction mask here in match and message
	 * states. A second press of the same mask clears it back to 0.
	 */
	public static int lastKey;
	public static boolean secondPlayer;
	/**
	 * keyHead and keyTail index keyQueue as a three-slot ring. It is empty when they are equal, so
	 * at most two keys are pending.
	 */
	private static short keyHead;
	private static short keyTail;
	private static int[] keyQueue = new int[3];
	private static Random random = new Random();
	/**
	 * Set by the first call of run. Any later thread started on this object sees it true and
	 * uploads instead of looping.
	 */
	public boolean loopRunning;
	private SpriteImage[] arrowSprites;
	private SpriteImage[] tileSprites;
	private SpriteImage[] softKeySprites;
	private SpriteImage[] pieceSprites;
	private SpriteImage[] altPieceSprites;
	private SpriteImage backgroundSprite;
	private SpriteImage titleSprite;
	private SpriteImage cupSprite;
	private SpriteImage splashSprite;
	private boolean dragging;
	private AnimatedSprite cursorA;
	private AnimatedSprite cursorB;
	private int playerLeftX;
	private int playerLeftY;
	private int playerRightX;
	private int playerRightY;
	/**
	 * Sprite frame indices cycled by animIndex on the pick and practice screens. Entries above
	 * index 4 are drawn 1 px further left.
	 */
	private static final short[] cursorOffsets = { 0, 16, 6, 10, 3, 13, 8, 19 };
	/**
	 * On the pick and practice screens this is the step in cursorOffsets. On the formation table
	 * it is the first zone picked for a swap, with -1 meaning none.
	 */
	private int animIndex;
	private int slideVelocity;
	private int revealHeight;
	/**
	 * In the splash it holds a y position in 1/256 px. On the title and main menu it is the title
	 * image's top in plain pixels.
	 */
	private int slideY;
	/**
	 * Counts down the splash hold. paintBackground also reuses it as the horizontal scroll offset
	 * of the background tiles.
	 */
	private int splashTimer;
	/**
	 * Menus are told apart by reference, so each menu array must stay the same object while it is
	 * shown. Rebuilding one ends any comparison against the old array.
	 */
	private String[] currentMenu;
	private String[] mainMenu = { GameMidlet.strings[33], GameMidlet.strings[101], GameMidlet.strings[37], GameMidlet.strings[34], GameMidlet.strings[94], GameMidlet.strings[36], GameMidlet.strings[38], GameMidlet.strings[39], GameMidlet.strings[40] };
	private String[] cupMenu;
	private String[] pickMenu = new String[] { GameMidlet.strings[107], GameMidlet.strings[110] };
	private String[] pairMenu = new String[] { GameMidlet.strings[109], GameMidlet.strings[111] };
	private String[] optionsMenu;
	private String[] tableMenu;
	private String[] setupMenu;
	private String[] rulesMenu;
	private String[] levelMenu;
	private String[] highscoreMenu;
	public byte[] pieceImageBytes;
	/**
	 * An item index in list menus and a team index on the pick grid. In showMenu text screens it
	 * is a pixel scroll offset, and while editing names it picks the player.
	 */
	private short cursorIndex;
	/**
	 * blinkTimer swings between 100 and 170 to pulse the highlighted item. blinkCount is the
	 * number of paints left for the outline shown after a selection.
	 */
	private int blinkTimer;
	/**
	 * Used both as the scroll step of updateScroll and as the blinkTimer step of handleMenuInput.
	 * showListMenu sets it to 10.
	 */
	private int scrollSpeed;
	private int blinkCount;
	private int menuWidth;
	/**
	 * Cycled by the rules menu through 2, 3, 5 and 10, and stored in the FF0 record.
	 */
	public static int roundCount = 3;
	public Vector leftNames;
	public Vector rightNames;
	/**
	 * One row per team read from the team file. Slots 0 and 1 are the colours used with side
	 * offset 0, slots 2 and 3 those with offset 2, and slot 4 the skin colour. Row 23 is the
	 * editable team.
	 */
	public static int[][] teamData;
	private int colorIndexA = 0;
	private int colorIndexB = 1;
	private int skinIndex = 0;
	/**
	 * selectedLeft and selectedRight are -1 while unpicked. selectedRight is -2 in cup mode, where
	 * no opponent is picked on the grid.
	 */
	private short selectedLeft;
	private short selectedRight;
	private int selectedCell;
	/**
	 * flipped and sameTeam pick colour offset 2 instead of 0 for the left and right team.
	 */
	private boolean flipped;
	private boolean sameTeam;
	private TextField nameField;
	private Command okCommand;
	private int frameCounter;
	/**
	 * Counts up on the pick grid to time flashing. On the formation table it counts down the
	 * frames the refusal header stays shown.
	 */
	private int cmdTimer;
	/**
	 * Selects the sub-screen inside states 9, 10 and 12. On the level menu it holds the chosen
	 * level, which updateMessage passes to startMatch.
	 */
	private short subState;
	private short lastPick;
	/**
	 * Cycles 0, 1, 2 in the rules menu. startMatch reads it to set particlesDisabled.
	 */
	private static int difficulty;
	public static int extraOption;
	/**
	 * Choices for the editable team's two colours. The setup menu cycles colorIndexA and
	 * colorIndexB through its 8 entries.
	 */
	private static final int[] palette = { 16777215, 14549025, 49152, 255, 0, 8421504, 16777024, 12583104 };
	private static final int[] skinColors = { 16102783, 9724220, 13281626 };
	/**
	 * Per-team averages of the three player ratings, built by loadTeams and drawn as bars on the
	 * pick grid.
	 */
	private short[] statsA;
	private short[] statsB;
	private short[] statsC;
	private static String[] teamNames = { GameMidlet.strings[0], GameMidlet.strings[1], GameMidlet.strings[2], GameMidlet.strings[3], GameMidlet.strings[4], GameMidlet.strings[5], GameMidlet.strings[6], GameMidlet.strings[7], GameMidlet.strings[8], GameMidlet.strings[9], GameMidlet.strings[10], GameMidlet.strings[11], GameMidlet.strings[12], GameMidlet.strings[13], GameMidlet.strings[14], GameMidlet.strings[15], GameMidlet.strings[16], GameMidlet.strings[17], GameMidlet.strings[18], GameMidlet.strings[19], GameMidlet.strings[20], GameMidlet.strings[21], GameMidlet.strings[22], GameMidlet.strings[23] };
	private String menuTitle;
	private int scrollMax;
	private MatchScreen gameBoard;
	public static short screenState;
	/**
	 * State of the one open archive: the stream, its name, the index tables, and resourcePos, the
	 * byte position the stream has reached.
	 */
	private static DataInputStream resourceStream;
	private static String currentResource = "";
	private static String[] resourceNames;
	private static int[] resourceOffsets;
	private static short[] resourceSizes;
	private static int resourcePos;
	private boolean onlineEnabled;
	private boolean hasRank;
	public static boolean scoreSubmitted;
	private String uploadUrl;
	private String gameCode;
	private String portalCode;
	private String rankText;
	/**
	 * The upload body is built here by submitScore and sent by uploadScore. payloadStart marks
	 * where the part that gets scrambled begins.
	 */
	private ByteArrayOutputStream payloadBuffer;
	private DataOutputStream payloadOut;
	private int payloadStart;

	/**
	 * Screen state 19 makes the first frame of the loop do all loading. In the meantime paint
	 * shows the loading screen.
	 */
	public GameScreen(GameMidlet midlet) {
		GameScreen.midlet = midlet;
		display = Display.getDisplay(midlet);
		setFocus(true);
		MatchScreen.fontGlyphs = null;
		screenState = 19;
		display.setCurrent(this);
	}

	/**
	 * Restores what the menus need after a match or on start-up: it drops the match board, rereads
	 * team data, and loads the tiles, soft-key and background images if they are missing.
	 */
	private void loadMenuAssets() {
		// The match board is released and collected first, so its memory is free before the menu
		// images are decoded.
		if (gameBoard != null) {
			MatchScreen.playerNames = null;
			gameBoard.releaseResources();
			gameBoard = null;
		}
		System.gc();
		loadTeams();
		// loadTeams has just rebuilt teamData[23] from the packed file. Reading FF1 here puts the
		// saved custom name and colours back.
		loadRecord("FF1", 0);
		openResource("/res.bin");
		if (tileSprites == null) {
			tileSprites = new SpriteImage("flags.png").split(17, 12);
		}
		openResource("/gui.bin");
		if (softKeySprites == null) {
			softKeySprites = new SpriteImage("b.png").split(10, 9);
		}
		if (backgroundSprite == null) {
			backgroundSprite = new SpriteImage("bg.png");
		}
	}

	/**
	 * Frees the menu images, loads what a match needs, and hands control to a new MatchScreen,
	 * which runs in state 1.
	 */
	private void startMatch(int leftTeam, int rightTeam, int mode, int option) {
		// The loading screen is painted synchronously before memory is freed, because paint would
		// fail without the sprites released below.
		screenState = 20;
		repaint();
		serviceRepaints();
		cupSprite = null;
		tileSprites = null;
		pieceSprites = null;
		altPieceSprites = null;
		backgroundSprite = null;
		titleSprite = null;
		System.gc();
		if (pieceImageBytes == null) {
			openResource("/res.bin");
			pieceImageBytes = readResource("pl.png");
		}
		// Modes 0, 12 and 13 arrive through showTeamSelect, where both pages are already loaded
		// and may hold swaps made in the formation table. Reloading them would undo those swaps.
		if ((mode != 0) && (mode != 12) && (mode != 13)) {
			loadTeamPage(leftTeam, 0);
			loadTeamPage(rightTeam, 1);
		}
		leftNames = new Vector();
		rightNames = new Vector();
		leftNames.addElement(teamNames[leftTeam]);
		rightNames.addElement(teamNames[rightTeam]);
		statsA = null;
		statsC = null;
		statsB = null;
		// Difficulty 0 picks by chance, since randomAbs(2) is 0 or 1, giving even odds. Difficulty
		// 1 disables particles and difficulty 2 enables them.
		if (difficulty == 0) {
			MatchScreen.particlesDisabled = randomAbs(2) == 0;
		} else {
			MatchScreen.particlesDisabled = difficulty == 1;
		}
		// Clears keys still held from the menu so the match does not start with movement.
		keyState = 0;
		gameBoard = new MatchScreen(this, leftTeam, rightTeam, flipped ? 2 : 0, sameTeam ? 2 : 0, mode, option);
		MainCanvas.stopMusic();
		MainCanvas.playMusic(2);
		screenState = 1;
	}

	/**
	 * The image starts exactly one height above the screen. slideY is in 1/256 px: a 40 px tall
	 * image starts at -40<<8 = -10240.
	 */
	private void initSplash() {
		splashSprite = new SpriteImage("ms.png");
		subState = 0;
		splashTimer = 10;
		playerLeftX = 0;
		playerRightX = 65;
		slideY = -(splashSprite.height << 8);
		slideVelocity = 0;
		screenState = 12;
	}

	/**
	 * Drops the image under gravity and bounces it at the vertical centre while widening a reveal
	 * from both sides. After a 10-frame hold it wipes both halves off, ending early on fire.
	 */
	private void updateSplash() {
		if (subState == 0) {
			// Velocity grows by 300 per frame, so after three frames the image has moved
			// 300+600+900 = 1800 units, about 7 px.
			slideVelocity += 300;
			slideY += slideVelocity;
			// Shift binds looser than subtraction, so this is (176 - height) >> 1, the centred
			// top. On overshoot the image snaps there and bounces back with half its speed.
			if ((slideY >> 8) > (176 - splashSprite.height >> 1)) {
				slideY = 176 - splashSprite.height >> 1 << 8;
				slideVelocity >>= 1;
				slideVelocity = -slideVelocity;
			}
			// The reveal grows 1 px per frame until it passes half the image width. Then
			// splashTimer counts down from 10 before the wipe starts.
			if (playerLeftX <= splashSprite.width >> 1) {
				++playerLeftX;
			} else if (--splashTimer == 0) {
				clearKeys();
				subState = 1;
			}
		} else if (subState == 1) {
			// The wipe ends once the opening reaches the screen edge, or at once on fire (mask
			// 1024). In both cases the title starts.
			if (consumeKey(1024) || playerRightX <= 0) {
				splashSprite = null;
				startTitle();
				return;
			}
			playerRightX -= 2;
		}
	}

	/**
	 * The top 28 rows follow the falling position. The rows below are drawn at the centred
	 * position, clipped to playerLeftX-wide strips growing inward from the left and right edges.
	 */
	private void paintSplash(Graphics g) {
		if (subState == 0) {
			g.setClip(0, 0, 132, 176);
			g.setColor(16777215);
			g.fillRect(0, 0, 132, 176);
			int left = 132 - splashSprite.width >> 1;
			int top = slideY >> 8;
			g.setClip(left, top, 132, 28);
			splashSprite.drawAt(g, left, top);
			int mid = 176 - splashSprite.height >> 1;
			g.setClip(left, mid + 28, playerLeftX, splashSprite.height);
			splashSprite.drawAt(g, left, mid);
			g.setClip(left + splashSprite.width - playerLeftX, mid + 28, splashSprite.width, splashSprite.height);
			splashSprite.drawAt(g, left, mid);
		} else if (subState == 1) {
			// During the wipe, each half of the screen keeps a white panel and a copy of the
			// image. They slide apart by 2 px per frame and uncover the scrolling background.
			int mid = 176 - splashSprite.height >> 1;
			paintBackground(g);
			g.setColor(16777215);
			g.setClip(0, 0, playerRightX, 176);
			g.fillRect(0, 0, 132, 176);
			splashSprite.drawAt(g, playerRightX - (splashSprite.width >> 1), mid);
			g.setClip(132 - playerRightX, 0, 132, 176);
			g.fillRect(0, 0, 132, 176);
			splashSprite.drawAt(g, 132 - playerRightX - (splashSprite.width >> 1), mid);
		}
	}

	/**
	 * keyState serves here as the title phase: 0 reveal, 1 waiting, 2 sliding up, 3 done.
	 * keyPressed advances it in state 5.
	 */
	private void startTitle() {
		titleSprite = new SpriteImage("s.png");
		MainCanvas.playMusic(1);
		revealHeight = 0;
		// slideVelocity counts the reveal frames: half the image height, one row revealed per
		// frame.
		slideVelocity = titleSprite.height >> 1;
		slideY = 176 - titleSprite.height >> 1;
		frameCounter = 3;
		keyState = 0;
		screenState = 5;
	}

	/**
	 * During the reveal, two clipped copies of the image close toward the final position as
	 * slideVelocity falls to 0. Afterwards the whole image is drawn.
	 */
	private void paintTitle(Graphics g) {
		paintBackground(g);
		if ((keyState == 0) && (slideVelocity > 0)) {
			g.setClip(0, slideY + slideVelocity, 132, revealHeight);
			titleSprite.drawAt(g, 132 - titleSprite.width >> 1, slideY + slideVelocity);
			g.setClip(0, slideY + (titleSprite.height >> 1), 132, titleSprite.height >> 1);
			titleSprite.drawAt(g, 132 - titleSprite.width >> 1, slideY - slideVelocity);
		} else if (keyState > 0) {
			g.setClip(0, 0, 132, 176);
			titleSprite.drawAt(g, 132 - titleSprite.width >> 1, slideY);
			// Bit 3 of frameCounter changes every 8 frames, so the prompt blinks, and only while
			// waiting in phase 1.
			if (((frameCounter & 8) != 0) && (keyState == 1)) {
				drawShadowText(g, GameMidlet.strings[29], 66, 161, 17);
			}
		}
	}

	private void updateTitle() {
		if ((slideVelocity > 0) && (keyState == 0)) {
			++revealHeight;
			if (--slideVelocity == 0) {
				keyState = 1;
			}
		} else if (keyState == 2) {
			// Slides the title up 3 px per frame until its bottom edge reaches y 88, snapping to
			// exactly 88. The main menu is then shown below it.
			if (slideY + titleSprite.height > 88) {
				slideY -= 3;
			}
			if (slideY + titleSprite.height <= 88) {
				slideY = 88 - titleSprite.height;
				keyState = 3;
			}
		} else if (keyState == 3) {
			showListMenu(mainMenu, (short) 0);
		}
		frameCounter++;
	}

	/**
	 * Shows a system form with one text field in place of the canvas. commandAction restores the
	 * canvas.
	 */
	private void showTextInput(String title, String text, int maxSize) {
		Form form = new Form(title);
		nameField = new TextField(null, text, maxSize, TextField.ANY);
		form.append(nameField);
		// The command has type BACK but is the form's only command, and commandAction treats it as
		// confirming the entry.
		okCommand = new Command(GameMidlet.strings[30], Command.BACK, 1);
		form.addCommand(okCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			// The trimmed text is routed by context: state 25 sets the default player name and
			// moves on to state 26, the setup menu renames team 23, and any other context renames
			// player cursorIndex of side 0.
			String text = nameField.getString().trim();
			if (screenState == 25) {
				MatchScreen.defaultPlayerName = text;
				screenState = 26;
			} else if (currentMenu == setupMenu) {
				teamNames[23] = text;
			} else {
				MatchScreen.playerNames[0][cursorIndex] = text;
			}
			display.setCurrent(this);
			// Clearing nameField lets state 25 tell that the form has closed, so the form is not
			// opened again.
			okCommand = null;
			nameField = null;
		}
	}

	/**
	 * Builds the rules menu for a chosen pairing, loads both team pages if none are loaded, and
	 * centres each team's flag and name. mode becomes the screen state, so the same screen serves
	 * friendly (7), cup group (9) and knockout (10).
	 */
	private void showTeamSelect(short mode) {
		// Slots 2 and 4 depend on difficulty and extraOption and are filled below.
		// activateMenuItem relies on this item order.
		rulesMenu = new String[] { GameMidlet.strings[48], GameMidlet.strings[49], null, roundCount + GameMidlet.strings[52], null };
		if (difficulty == 0) {
			rulesMenu[2] = GameMidlet.strings[54];
		} else if (difficulty == 1) {
			rulesMenu[2] = GameMidlet.strings[50];
		} else if (difficulty == 2) {
			rulesMenu[2] = GameMidlet.strings[51];
		}
		if (extraOption == 0) {
			rulesMenu[4] = GameMidlet.strings[55];
		} else {
			rulesMenu[4] = GameMidlet.strings[53] + extraOption;
		}
		if ((mode == 9) || (mode == 10)) {
			// In the cup the right team is fixed by the draw, so a colour clash is detected here.
			// The clash test compares the right team's slot 0 with the left team's active colour.
			sameTeam = teamData[selectedRight][0] == teamData[selectedLeft][0 + (flipped ? 2 : 0)];
		}
		cursorB = cursorA = null;
		MatchScreen.zoneBounds = null;
		// Pages are loaded only when none are present, so lineups changed in the formation table
		// survive a return to this screen.
		if (MatchScreen.playerNames == null) {
			loadTeamPage(selectedLeft, 0);
			loadTeamPage(selectedRight, 1);
		}
		String leftName = teamNames[selectedLeft];
		String rightName = teamNames[selectedRight];
		// Centres a block made of the 17 px flag, a 5 px gap and the name. A 40 px name gives 66 -
		// (62 >> 1) = 35, putting the flag at 35 and the name at 57.
		playerLeftX = 66 - (22 + MainCanvas.smallFont.charsWidth(leftName.toCharArray(), 0, leftName.length()) >> 1);
		playerRightX = 66 - (22 + MainCanvas.smallFont.charsWidth(rightName.toCharArray(), 0, rightName.length()) >> 1);
		showListMenu(rulesMenu, mode);
	}

	/**
	 * Anchor 20 is left/top and anchor 17 is centred/top, the standard MIDP Graphics anchor sums.
	 */
	private void paintTeamSelect(Graphics g) {
		paintBackground(g);
		paintHeader(g, GameMidlet.strings[46]);
		int y = 29;
		drawShadowText(g, teamNames[selectedLeft], (playerLeftX + 17) + 5, y + 0, 20);
		y += 12;
		drawShadowText(g, GameMidlet.strings[47], 66, y, 17);
		y += 12;
		drawShadowText(g, teamNames[selectedRight], playerRightX + 17 + 5, y + 0, 20);
		tileSprites[selectedLeft].drawClipped(g, playerLeftX, 29);
		tileSprites[selectedRight].drawClipped(g, playerRightX, y);
		paintList(g, 66 - (menuWidth >> 1), 88);
	}

	/**
	 * Prepares the team grid: clears picks and colour toggles, frees the old piece images, then
	 * builds new ones. State 23 keeps the loading screen up meanwhile.
	 */
	private void resetGame(short state) {
		screenState = 23;
		repaint();
		serviceRepaints();
		flipped = false;
		sameTeam = false;
		MatchScreen.playerNames = null;
		titleSprite = null;
		MatchScreen.fontGlyphs = null;
		pieceSprites = null;
		altPieceSprites = null;
		cupSprite = null;
		System.gc();
		// The cursor icon starts on the last team picked, and the second icon starts on team 0.
		pieceSprites = buildSprites(lastPick, 0);
		altPieceSprites = buildSprites(0, 0);
		animIndex = 0;
		cursorIndex = lastPick;
		selectedLeft = -1;
		selectedRight = -1;
		cmdTimer = 0;
		screenState = state;
	}

	/**
	 * Draws the team grid. With 6 columns of 20x18 cells, startX is (132 - 120) >> 1 = 6 and the
	 * grid starts at y 176 - 72 - 14 = 90. The 24 teams fill 4 rows.
	 */
	private void paintPlay(Graphics g) {
		int cellW = 20;
		int cellH = 18;
		int startX = 132 - (6 * cellW) >> 1;
		paintBackground(g);
		String header;
		if (selectedLeft == -1) {
			// Bit 5 of cmdTimer alternates the header every 32 frames between a hint and the
			// prompt for the current pick.
			header = ((cmdTimer & 32) != 0) ? GameMidlet.strings[56] : GameMidlet.strings[58];
		} else if (selectedRight == -1) {
			header = ((cmdTimer & 32) != 0) ? GameMidlet.strings[56] : GameMidlet.strings[59];
		} else {
			header = GameMidlet.strings[57];
		}
		paintHeader(g, header);
		drawShadowText(g, teamNames[cursorIndex], 66, 162, 17);
		int statsX = startX + (6 * cellW) - 22 - 4;
		int statsY = 19;
		statsY += 10;
		// Ratings are doubled into pixel widths, so an average of 7 fills 14 of the 20 px bar
		// interior.
		paintStats(g, statsX, statsY, statsC[cursorIndex] << 1, statsB[cursorIndex] << 1, statsA[cursorIndex] << 1);
		drawShadowText(g, GameMidlet.strings[60], startX + 16 + 3, statsY, 20);
		// In the cup (state 9) only one team is picked here, so the second row is left out.
		if ((selectedLeft != -1) && (screenState != 9)) {
			drawShadowText(g, GameMidlet.strings[61], startX + 16 + 3, statsY + 20, 20);
		}
		int col = 0;
		int row = 0;
		int gridY = 176 - cellH * 4 - 12 - 2 - 0;
		for (int i = 0; i < tileSprites.length; i++) {
			g.setClip(0, 0, 132, 176);
			g.setColor(4210752);
			g.fillRect(startX + col * cellW + 3, gridY + row * cellH + 3, 17, 12);
			tileSprites[i].drawClippedCopy(g, startX + col * cellW, gridY + row * cellH);
			// The blinking frame shows only while a pick is still open. Bit 1 of cmdTimer
			// alternates its colour every two frames.
			if ((i == cursorIndex) && (selectedRight == -1)) {
				g.setColor((cmdTimer & 2) != 0 ? 15229979 : 16315392);
				g.setClip(0, 0, 132, 176);
				g.drawRect(startX + col * cellW - 1, gridY + row * cellH - 1, cellW - 2, cellH - 5);
			}
			if (++col == 6) {
				col = 0;
				++row;
			}
		}
		int iconY = statsY - 2;
		// The animated icon is the one for the team still being picked. Once both are picked, both
		// icons stand still.
		if ((selectedLeft != -1) && (selectedRight != -1)) {
			pieceSprites[0].drawClipped(g, startX, iconY);
			if (screenState != 9) {
				altPieceSprites[0].drawClipped(g, startX, 20 + iconY);
			}
		} else if (selectedLeft != -1) {
			pieceSprites[0].drawClipped(g, startX, iconY);
			altPieceSprites[cursorOffsets[animIndex]].drawClipped(g, startX - (animIndex > 4 ? 1 : 0), 20 + iconY);
		} else {
			pieceSprites[cursorOffsets[animIndex]].drawClipped(g, startX - (animIndex > 4 ? 1 : 0), iconY);
		}
		paintSoftKeys(g, true, true);
	}

	/**
	 * Runs the two-step team pick. Back undoes the last pick or leaves the screen, key 512 toggles
	 * colours, direction keys move on the 6-column grid, and fire picks left, then right, then
	 * confirms. Sprites are rebuilt when the cursor or the colours change.
	 */
	private void updatePlay() {
		if (consumeKey(2048)) {
			// With both picks made, back reopens the right pick. In the cup, where the right pick
			// is -2, it returns to the left pick instead.
			if (selectedRight != -1) {
				if (screenState == 9) {
					cursorIndex = selectedLeft;
					selectedLeft = -1;
				} else {
					cursorIndex = selectedRight;
				}
				selectedRight = -1;
			} else {
				// With nothing picked, back leaves to the menu this grid came from: the level menu
				// for state 3, the cup menu for state 9, otherwise the main menu.
				if (selectedLeft == -1) {
					if (screenState == 3) {
						showListMenu(levelMenu, (short) 0);
					} else if (screenState == 9) {
						showCupMenu();
					} else {
						showListMenu(mainMenu, (short) 0);
					}
					return;
				}
				cursorIndex = selectedLeft;
				selectedLeft = -1;
			}
		}
		int flipAction = 0;
		// Key 512 toggles the left team's alternative colours before the first pick, and the right
		// team's during the second.
		if (consumeKey(512)) {
			if (selectedLeft == -1) {
				flipped = !flipped;
				flipAction = 1;
			} else if (selectedRight == -1) {
				sameTeam = !sameTeam;
				flipAction = 2;
			}
		}
		short prevCursor = cursorIndex;
		if (selectedRight == -1) {
			// Moves stay on the grid: from index 7, up gives 1 but from 3 it is refused. Left is
			// refused on column 0 (6 % 6 == 0), and right is refused on column 5 ((5 + 1) % 6 ==
			// 0).
			if (consumeKey(2)) {
				if (cursorIndex - 6 >= 0) {
					cursorIndex -= 6;
				}
			} else if (consumeKey(4)) {
				if (cursorIndex + 6 < tileSprites.length) {
					cursorIndex += 6;
				}
			} else if (consumeKey(8)) {
				if (cursorIndex % 6 != 0) {
					--cursorIndex;
				}
			} else if (consumeKey(16) && ((cursorIndex + 1) % 6 != 0)) {
				++cursorIndex;
			}
		}
		if (consumeKey(1024)) {
			if (selectedLeft == -1) {
				selectedLeft = cursorIndex;
				lastPick = cursorIndex;
				if (screenState == 9) {
					// The cup has no right pick, so -2 marks it done. Elsewhere the cursor moves
					// to the next team, wrapping from 23 to 0, so the same team is not the default
					// opponent.
					selectedRight = -2;
				} else {
					if (++cursorIndex > 23) {
						cursorIndex = 0;
					}
				}
			} else {
				// A third fire confirms: state 2 goes to the rules screen, state 3 starts the
				// match, and state 9 draws the cup group and opens the group menu.
				if (selectedRight != -1) {
					if (screenState == 2) {
						showTeamSelect((short) 7);
					} else if (screenState == 3) {
						startMatch(selectedLeft, selectedRight, 10, -2);
					} else if (screenState == 9) {
						MatchScreen.initStatsTable();
						MatchScreen.drawGroup(selectedLeft);
						showListMenu(pickMenu, (short) 9);
						subState = 2;
					}
					return;
				}
				selectedRight = cursorIndex;
			}
		}
		if ((prevCursor != cursorIndex) || (flipAction != 0)) {
			// Moving the cursor during the left pick drops the colour toggle. A toggle rebuilds
			// the left icon with offset 2 when flipped.
			if ((selectedLeft == -1) || (flipAction == 1)) {
				if (flipAction == 0) {
					flipped = false;
				}
				pieceSprites = null;
				System.gc();
				pieceSprites = buildSprites(cursorIndex, flipped ? 2 : 0);
			} else if ((selectedRight == -1) || (flipAction == 2)) {
				if (flipAction == 0) {
					// For the right pick, offset 2 is chosen automatically when the right team's
					// first colour equals the left team's active colour, unless the player toggled
					// it.
					sameTeam = teamData[cursorIndex][0] == teamData[selectedLeft][0 + (flipped ? 2 : 0)];
				}
				altPieceSprites = null;
				System.gc();
				altPieceSprites = buildSprites(cursorIndex, sameTeam ? 2 : 0);
			}
		}
		// With frames about 60 ms apart, each cursorOffsets step is shown for three frames, so the
		// 8-step cycle takes 24 frames.
		if (++frameCounter > 2) {
			if (++animIndex >= cursorOffsets.length) {
				animIndex = 0;
			}
			frameCounter = 0;
		}
		cmdTimer++;
	}

	/**
	 * Draws three labelled 22x7 bar frames, 13 px apart, each with a 20x5 interior filled to the
	 * given width. The countdown runs 2, 1, 0, so barA is the top bar.
	 */
	private void paintStats(Graphics g, int x, int y, int barA, int barB, int barC) {
		int barH = 13;
		drawShadowText(g, GameMidlet.strings[62], x, y, 24);
		drawShadowText(g, GameMidlet.strings[63], x, y + barH, 24);
		drawShadowText(g, GameMidlet.strings[64], x, y + barH * 2, 24);
		x += 3;
		y += 3;
		for (int bars = 3; bars-- != 0;) {
			g.setColor(0);
			g.fillRect(x, y, 22, 7);
			g.setColor(5391420);
			g.fillRect(x + 1, y + 1, 20, 5);
			g.setColor(14614564);
			if (bars == 2) {
				g.fillRect(x + 1, y + 1, barA, 5);
			} else if (bars == 1) {
				g.fillRect(x + 1, y + 1, barB, 5);
			} else if (bars == 0) {
				g.fillRect(x + 1, y + 1, barC, 5);
			}
			y += barH;
		}
	}

	/**
	 * Opens the editor for team 23 with both colour sets shown as icons, and shows the setup menu
	 * in state 4.
	 */
	private void openPractice() {
		titleSprite = null;
		System.gc();
		flipped = false;
		sameTeam = false;
		animIndex = 0;
		// When FF1 holds a saved team, loadTeamPage and loadRecord overwrite these palette
		// colours, so the indices decide the colours only when nothing is saved.
		teamData[23][0] = palette[colorIndexA];
		teamData[23][1] = palette[colorIndexB];
		loadTeamPage(23, 0);
		loadRecord("FF1", 0);
		// The item order matches the setup cases in activateMenuItem: 0 side toggle, 1 and 2
		// colours, 3 skin, 4 name, 5 player list.
		setupMenu = new String[] { GameMidlet.strings[65], GameMidlet.strings[67] + (colorIndexA + 1), GameMidlet.strings[68] + (colorIndexB + 1), GameMidlet.strings[69] + (skinIndex + 1), GameMidlet.strings[70], GameMidlet.strings[72] };
		pieceSprites = buildSprites(23, 0);
		altPieceSprites = buildSprites(23, 2);
		showListMenu(setupMenu, (short) 4);
	}

	private void paintPractice(Graphics g) {
		paintBackground(g);
		paintHeader(g, GameMidlet.strings[34]);
		String name = teamNames[23];
		int nameX = 66 - (22 + MainCanvas.smallFont.charsWidth(name.toCharArray(), 0, name.length()) >> 1);
		drawShadowText(g, teamNames[23], (nameX + 17) + 5, 24, 20);
		int rowY = 42;
		paintList(g, 66 - (menuWidth >> 1), 88);
		tileSprites[23].drawClipped(g, nameX, 24);
		if (!flipped) {
			// The icon for the side being edited animates and the other stands still. flipped
			// chooses which side that is.
			pieceSprites[cursorOffsets[animIndex]].drawClipped(g, 66 - (menuWidth >> 1) - (animIndex > 4 ? 1 : 0), rowY);
			altPieceSprites[0].drawClipped(g, 66 + (menuWidth >> 1) - 16, rowY);
		} else {
			pieceSprites[0].drawClipped(g, 66 - (menuWidth >> 1), rowY);
			altPieceSprites[cursorOffsets[animIndex]].drawClipped(g, 66 + (menuWidth >> 1) - 16 - (animIndex > 4 ? 1 : 0), rowY);
		}
	}

	/**
	 * Opens the formation table, where two of 11 zones are swapped on side 0's page. The state
	 * passed in becomes the screen state, and the cup sub-screen is set so back returns correctly.
	 */
	private void startTable(short state) {
		cursorA = new AnimatedSprite(null);
		cursorB = new AnimatedSprite(null);
		tableMenu = new String[] { GameMidlet.strings[74], GameMidlet.strings[75], GameMidlet.strings[76], GameMidlet.strings[77] };
		MatchScreen.setScreenSize(60, 90);
		selectedCell = 0;
		// -1 means no first zone has been chosen yet.
		animIndex = -1;
		cmdTimer = 0;
		dragging = false;
		if (state == 9) {
			subState = 4;
		} else if (state == 10) {
			subState = 2;
		}
		showListMenu(tableMenu, state);
	}

	/**
	 * Draws the pitch with a dot per zone centre and the ratings of the selected zone. It also
	 * draws a line from the first-picked zone to the current one, and the two moving markers while
	 * a swap animates.
	 */
	private void paintTable(Graphics g) {
		paintBackground(g);
		paintHeader(g, cmdTimer == 0 ? MatchScreen.playerNames[0][selectedCell] : GameMidlet.strings[79]);
		g.setColor(32768);
		int originX = 3;
		// The pitch is centred vertically in the 157 px below the header.
		int originY = 19 + (157 - MatchScreen.fieldHeight >> 1);
		g.fillRect(originX, originY, MatchScreen.fieldWidth, MatchScreen.fieldHeight);
		MatchScreen.drawPitchLines(g, originX, originY, false);
		if (!dragging && animIndex != -1) {
			int cx = MatchScreen.zoneBounds[selectedCell][0] + (MatchScreen.zoneBounds[selectedCell][2] >> 1);
			int cy = MatchScreen.zoneBounds[selectedCell][1] + (MatchScreen.zoneBounds[selectedCell][3] >> 1);
			g.setColor(16315392);
			g.drawLine(cursorA.posX + originX, cursorA.posY + originY, cx + originX, cy + originY);
		}
		g.setColor(16711680);
		if (dragging) {
			g.fillRect(originX + cursorA.posX - 1, originY + cursorA.posY - 1, 3, 3);
			g.fillRect(originX + cursorB.posX - 1, originY + cursorB.posY - 1, 3, 3);
		}
		// During a swap animation the two zones being exchanged are left out, because the moving
		// markers stand in for them.
		for (int idx = 11; idx-- != 0;) {
			if (!(dragging) || ((idx != animIndex) && (idx != selectedCell))) {
				int cx = MatchScreen.zoneBounds[idx][0] + (MatchScreen.zoneBounds[idx][2] >> 1);
				int cy = MatchScreen.zoneBounds[idx][1] + (MatchScreen.zoneBounds[idx][3] >> 1);
				g.setColor(idx == selectedCell ? 16315392 : 16711680);
				g.fillRect(originX + cx - 1, originY + cy - 1, 3, 3);
			}
		}
		int barX = 104;
		int barY = 27;
		paintStats(g, barX, barY, MatchScreen.kickRatings[0][selectedCell] << 1, MatchScreen.speedRatings[0][selectedCell] << 1, MatchScreen.skillRatings[0][selectedCell] << 1);
		paintList(g, originX + MatchScreen.fieldWidth + (132 - MatchScreen.fieldWidth - menuWidth >> 1), barY + 39 + 25 + 8);
	}

	/**
	 * Moves both swap markers 3 units per frame toward their targets. The animation ends on the
	 * frame both moveToward calls return false.
	 */
	private void updateTable() {
		if (dragging) {
			boolean atTarget = cursorA.moveToward(3, playerLeftX, playerLeftY);
			if ((!cursorB.moveToward(3, playerRightX, playerRightY)) && (!atTarget)) {
				dragging = false;
				animIndex = -1;
			}
		}
		handleMenuInput();
		frameCounter++;
		// Once cmdTimer reaches 0, the header goes back to the selected player's name.
		if (cmdTimer > 0) {
			--cmdTimer;
		}
	}

	private void showLevelMenu() {
		levelMenu = new String[] { GameMidlet.strings[80], GameMidlet.strings[84], GameMidlet.strings[82], GameMidlet.strings[35] };
		showListMenu(levelMenu, (short) 0);
		subState = 0;
	}

	/**
	 * Drives the scrolling text in state 13. The title is matched by reference: the high-score
	 * text offers a level 4 match, and the level texts offer the level chosen in subState.
	 */
	private void updateMessage() {
		updateScroll();
		if (menuTitle == GameMidlet.strings[94]) {
			if (consumeKey(2048)) {
				showListMenu((onlineEnabled ? highscoreMenu : mainMenu), (short) 0);
			}
			if (consumeKey(1024)) {
				startMatch(23, 23, 14, 4);
			}
		} else {
			if (consumeKey(2048)) {
				showLevelMenu();
			}
			if (consumeKey(1024)) {
				startMatch(23, 23, 14, subState);
			}
		}
	}

	private void showHighscoreMessage() {
		showWrappedMessage(GameMidlet.strings[94], GameMidlet.strings[96] + "\n" + MatchScreen.defaultPlayerName + ": " + MatchScreen.bestScore + "\n\n" + GameMidlet.strings[95], (short) 13);
	}

	/**
	 * Tiles the background horizontally, starting one pixel further left on each paint. For a 32
	 * px tile the offset runs 0 to -32, then resets to 0 at -33.
	 */
	private void paintBackground(Graphics g) {
		--splashTimer;
		if (splashTimer < -backgroundSprite.width) {
			splashTimer = 0;
		}
		for (int x = splashTimer; x < 132; x += backgroundSprite.width) {
			backgroundSprite.drawClippedCopy(g, x, 0);
		}
	}

	private void paintHeader(Graphics g, String text) {
		g.setClip(0, 0, 132, 176);
		g.setColor(15229979);
		g.fillRect(0, 0, 132, 19);
		g.setColor(16315392);
		g.fillRect(0, 1, 132, 1);
		g.fillRect(0, 17, 132, 1);
		g.setColor(4152083);
		g.fillRect(0, 19, 132, 1);
		drawShadowText(g, text, 66, 2, 17);
	}

	/**
	 * Draws the text twice in the small font: a dark copy offset by (1, 2), then a light copy
	 * offset by (0, 1).
	 */
	public static void drawShadowText(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(MainCanvas.smallFont);
		g.setColor(0);
		g.drawString(text, x + 1, y + 2, anchor);
		g.setColor(16777215);
		g.drawString(text, x, y + 1, anchor);
	}

	public int textWidth(String text) {
		return MainCanvas.smallFont.stringWidth(text);
	}

	/**
	 * A shadow offset by 3 px, a filled body and an inner outline 1 px in.
	 */
	private void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(4152083);
		g.fillRect(x + 3, y + 3, w, h);
		g.setColor(15229979);
		g.fillRect(x, y, w, h);
		g.setColor(16315392);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	private void showWrappedMessage(String title, String body, short state) {
		showMenu(title, wrapText(body, 107, MainCanvas.smallFont), state);
	}

	/**
	 * For text screens cursorIndex is a pixel scroll offset. scrollMax is the total height of 12
	 * px lines, less the 132 px view, plus 13 px of margin: 15 lines give 180 - 132 + 13 = 61 px.
	 */
	private void showMenu(String title, String[] items, short state) {
		menuTitle = title;
		currentMenu = items;
		cursorIndex = 0;
		scrollMax = (currentMenu.length * 12) - 132 + 10 + 3;
		if (scrollMax < 0) {
			scrollMax = 0;
		}
		keyState = 0;
		lastKey = 0;
		screenState = state;
	}

	/**
	 * The panel grows with the text up to 132 px and is centred at (195 - height) >> 1. Five lines
	 * give a height of 80 and a top of 57.
	 */
	private void paintMenu(Graphics g) {
		paintHeader(g, menuTitle);
		int panelH = currentMenu.length * 12 < 122 ? currentMenu.length * 12 + 20 : 132;
		int x = 7;
		int y = 195 - panelH >> 1;
		drawPanel(g, x, y, 117, panelH);
		if (cursorIndex < scrollMax) {
			arrowSprites[0].drawClipped(g, 60, y + panelH + 1);
		}
		if (cursorIndex > 0) {
			arrowSprites[1].drawClipped(g, 60, y - 8 - 1);
		}
		g.setColor(16777215);
		x += 5;
		y += 5;
		int clipY = y;
		int clipH = panelH - 10;
		g.setClip(x, clipY, 107, clipH);
		int textY = y - cursorIndex;
		for (int i = 0; i < currentMenu.length; i++) {
			// Only lines within one row of the clip are drawn, which saves drawString calls on
			// long texts.
			if ((textY >= clipY - 12) && (textY <= clipY + clipH)) {
				g.drawString(currentMenu[i], 66, textY, 17);
			}
			textY += 12;
		}
		// States 11 and 15 accept only fire, so the right soft key is not drawn there.
		paintSoftKeys(g, true, (screenState != 11) && (screenState != 15));
	}

	/**
	 * Holding a direction speeds scrolling up by 3 per frame, from 3 to 12 px. Held down, it moves
	 * 3, 6, 9, 12, 12, and so on. At the bottom the speed drops to 0 and builds up again. At the
	 * top it goes back to 3.
	 */
	private void updateScroll() {
		if ((keyState & 2) != 0) {
			cursorIndex -= scrollSpeed;
			if (scrollSpeed <= 9) {
				scrollSpeed += 3;
			}
			if (cursorIndex < 0) {
				cursorIndex = 0;
				scrollSpeed = 3;
			}
		} else if ((keyState & 4) != 0) {
			cursorIndex += scrollSpeed;
			if (scrollSpeed <= 9) {
				scrollSpeed += 3;
			}
			if (cursorIndex > scrollMax) {
				scrollSpeed = 0;
				cursorIndex = (short) scrollMax;
			}
		} else {
			scrollSpeed = 3;
		}
	}

	/**
	 * Shows a three-row list menu. The main, level and high-score menus free the in-game images
	 * and reload the title image. The cup pick and pair menus load the match font that paintRoster
	 * draws with.
	 */
	private void showListMenu(String[] items, short state) {
		if (arrowSprites == null) {
			openResource("/gui.bin");
			arrowSprites = new SpriteImage("a.png").split(12, 8);
		}
		if ((items == mainMenu) || (items == levelMenu) || (items == highscoreMenu)) {
			pieceImageBytes = null;
			pieceSprites = null;
			altPieceSprites = null;
			cupSprite = null;
			MatchScreen.fontGlyphs = null;
			MatchScreen.gameMode = 0;
			System.gc();
			if (titleSprite == null) {
				openResource("/gui.bin");
				titleSprite = new SpriteImage("s.png");
			}
		} else if ((items == pickMenu) || (items == pairMenu)) {
			openResource("/res.bin");
			MatchScreen.loadFont();
			closeResource(true);
		}
		keyState = 0;
		clearKeys();
		// The formation table's menu is narrower to make room for the pitch on its left.
		menuWidth = items == tableMenu ? 50 : 90;
		blinkCount = 0;
		cursorIndex = 0;
		blinkTimer = 0;
		scrollSpeed = 10;
		currentMenu = items;
		screenState = state;
	}

	/**
	 * Shows a three-item window around the cursor. With 9 items, cursor 5 shows items 4 to 6.
	 * Cursor 8 first gives rows 7 to 10, which is pulled back to 6 to 8.
	 */
	private void paintList(Graphics g, int x, int y) {
		g.setClip(0, 0, 132, 176);
		int first = cursorIndex - 1;
		if (first < 0) {
			first = 0;
		}
		int last = first + 3;
		if (last >= currentMenu.length) {
			last = currentMenu.length;
			first = currentMenu.length - 3;
			if (first < 0) {
				first = 0;
			}
		}
		// blinkTimer, between 100 and 170, is added into bits 8 to 15, so the highlight colour
		// pulses in that channel.
		int highlight = 15204352 + (blinkTimer << 8) + 27;
		int textY = y + 2;
		int idx = first;
		int row = 0;
		while (idx < last) {
			// After a selection the chosen row gets an outline for as many paints as blinkCount
			// allows, set to 2 by activateMenuItem.
			if ((cursorIndex == idx) && (blinkCount > 0)) {
				blinkCount--;
				g.setColor(16315392);
				g.fillRoundRect(x - 1, y + row * 21 - 1, menuWidth + 2, 20, 5, 5);
			}
			g.setColor((cursorIndex == idx) ? highlight : 10132122);
			g.fillRoundRect(x, y + row * 21, menuWidth, 18, 5, 5);
			drawShadowText(g, currentMenu[idx], x + (menuWidth >> 1), textY, 17);
			textY += 21;
			++idx;
			++row;
		}
		if (cursorIndex < currentMenu.length - 1) {
			arrowSprites[0].drawClipped(g, x + (menuWidth - 12 >> 1), y + (last - first) * 21 - 2);
		}
		if (cursorIndex > 0) {
			arrowSprites[1].drawClipped(g, x + (menuWidth - 12 >> 1), y - 8 - 1);
		}
		paintSoftKeys(g, true, (currentMenu != mainMenu) && (currentMenu != pairMenu));
		g.setClip(0, 0, 132, 176);
	}

	/**
	 * Builds the in-match options menu shown over the board in state 14. While paused it has no
	 * player item.
	 */
	public void buildOptionsMenu() {
		if (MainCanvas.paused) {
			optionsMenu = new String[] { MainCanvas.musicEnabled ? GameMidlet.strings[41] : GameMidlet.strings[42], GameMidlet.strings[38], GameMidlet.strings[111] };
		} else {
			optionsMenu = new String[] { MainCanvas.musicEnabled ? GameMidlet.strings[41] : GameMidlet.strings[42], MainCanvas.paused ? null : GameMidlet.strings[45] + (secondPlayer ? " 2" : " 1"), GameMidlet.strings[38], GameMidlet.strings[111] };
		}
		showListMenu(optionsMenu, (short) 14);
	}

	public void paintSoftKeys(Graphics g, boolean drawLeft, boolean drawRight) {
		if (drawLeft) {
			softKeySprites[0].drawClipped(g, 0, 167);
		}
		if (drawRight) {
			softKeySprites[1].drawClipped(g, 122, 167);
		}
	}

	/**
	 * Back behaves per state. In the editor it leaves the player list for the setup menu, or saves
	 * and exits. In the cup it steps back one sub-screen, and in state 14 it resumes the match.
	 * Then up, down and fire move or activate, and the highlight pulse advances.
	 */
	private void handleMenuInput() {
		if (consumeKey(2048)) {
			switch (screenState) {
			case 0:
				if (currentMenu != mainMenu) {
					showListMenu(mainMenu, (short) 0);
				}
				break;
			case 4: {
				if ((MatchScreen.playerNames == null) || (currentMenu != MatchScreen.playerNames[0])) {
					// Saves the custom team to FF1 before the page holding its player names is
					// released.
					saveRecord("FF1");
					// The editor's page is released, so the next match loads its own pages.
					MatchScreen.playerNames = null;
					showListMenu(mainMenu, (short) 0);
				} else {
					cursorIndex = 0;
					currentMenu = setupMenu;
				}
				break;
			}
			case 6:
				showTeamSelect((short) 7);
				break;
			case 7:
				resetGame((short) 2);
				break;
			case 9:
				if (currentMenu == cupMenu) {
					showListMenu(mainMenu, (short) 0);
				} else if (currentMenu == rulesMenu) {
					// From the rules screen the cup goes back to the draw menu if no group game
					// has been played (the games column of row 0 is 0), and to the progress menu
					// otherwise.
					showListMenu((MatchScreen.groupTable[0][MatchScreen.COL_GAMES] == 0) ? pickMenu : pairMenu, (short) 9);
					subState = 2;
				} else if (currentMenu == pickMenu) {
					resetGame((short) 9);
					subState = 1;
				} else if (currentMenu == tableMenu) {
					showTeamSelect((short) 9);
					subState = 3;
				}
				break;
			case 10:
				if (currentMenu == rulesMenu) {
					resetCupMenu();
				} else if (currentMenu == tableMenu) {
					showTeamSelect((short) 10);
					subState = 1;
				}
				break;
			case 14:
				MainCanvas.playMusic(2);
				pauseRequested = false;
				screenState = 1;
				break;
			default:
				showListMenu(mainMenu, (short) 0);
				break;
			}
		}
		if (consumeKey(2)) {
			if (cursorIndex > 0) {
				--cursorIndex;
			}
		} else if (consumeKey(4)) {
			if (cursorIndex < currentMenu.length - 1) {
				++cursorIndex;
			}
		} else if (consumeKey(1024)) {
			activateMenuItem();
		}
		// The pulse bounces between 100 and 170 in steps of scrollSpeed, which showListMenu set to
		// 10.
		blinkTimer += scrollSpeed;
		if (blinkTimer > 170) {
			blinkTimer = 170;
			scrollSpeed = -scrollSpeed;
		} else if (blinkTimer < 100) {
			blinkTimer = 100;
			scrollSpeed = -scrollSpeed;
		}
	}

	/**
	 * Carries out the highlighted item of whichever menu array is current. Options are told apart
	 * by reference to their string table entries, so labels must come from GameMidlet.strings and
	 * not be copies.
	 */
	private void activateMenuItem() {
		blinkCount = 2;
		if (currentMenu == mainMenu) {
			switch (cursorIndex) {
			case 0:
				resetGame((short) 2);
				break;
			case 1:
				showCupMenu();
				break;
			case 2:
				showLevelMenu();
				break;
			case 3:
				// State 22 makes the next frame call openPractice, behind the loading screen.
				screenState = 22;
				break;
			case 4:
				if (onlineEnabled) {
                    highscoreMenu = new String[]{GameMidlet.strings[87], GameMidlet.strings[88], GameMidlet.strings[89]};
					showListMenu(highscoreMenu, (short) 0);
				} else {
					showHighscoreMessage();
				}
				break;
			case 5:
				if (MainCanvas.paused) {
					optionsMenu = new String[]{MainCanvas.musicEnabled ? GameMidlet.strings[41] : GameMidlet.strings[42]};
				} else {
					optionsMenu = new String[]{MainCanvas.musicEnabled ? GameMidlet.strings[41] : GameMidlet.strings[42], GameMidlet.strings[45] + (secondPlayer ? " 2" : " 1")};
				}
				showListMenu(optionsMenu, (short) 0);
				break;
			case 6:
				showWrappedMessage(GameMidlet.strings[38], GameMidlet.strings[24], (short) 11);
				break;
			case 7:
				showWrappedMessage(GameMidlet.strings[39], GameMidlet.strings[28], (short) 11);
				break;
			case 8:
				midlet.destroyApp(true);
				midlet.notifyDestroyed();
				break;
			}
		} else if (currentMenu == optionsMenu) {
			String item = currentMenu[cursorIndex];
			if ((item == GameMidlet.strings[42]) || (item == GameMidlet.strings[41])) {
				MainCanvas.musicEnabled = !MainCanvas.musicEnabled;
				// The label is replaced in the menu array itself, so the list shows the new state
				// at once. Music turned back on resumes the menu track, or the match track when
				// opened over a match.
				optionsMenu[cursorIndex] = MainCanvas.musicEnabled ? GameMidlet.strings[41] : GameMidlet.strings[42];
				if (!MainCanvas.musicEnabled) {
					MainCanvas.stopMusic();
				} else if (screenState != 14) {
					MainCanvas.playMusic(1);
				} else {
					MainCanvas.playMusic(2);
				}
			} else if ((item == GameMidlet.strings[44]) || (item == GameMidlet.strings[43])) {
				MainCanvas.running = !MainCanvas.running;
				optionsMenu[cursorIndex] = MainCanvas.running ? GameMidlet.strings[43] : GameMidlet.strings[44];
			} else if (item == GameMidlet.strings[38]) {
				showWrappedMessage(GameMidlet.strings[38], GameMidlet.strings[24], (short) 15);
			} else if (item == GameMidlet.strings[111]) {
				// State 21 reloads the menu assets on the next frame and shows the main menu,
				// leaving the paused match.
				screenState = 21;
			} else {
				// The only remaining item is the player setting, which toggles between 1 and 2.
				secondPlayer = !secondPlayer;
				optionsMenu[cursorIndex] = GameMidlet.strings[45] + (secondPlayer ? " 2" : " 1");
			}
		} else {
			int changed;
			if (currentMenu == setupMenu) {
				changed = 0;
				switch (cursorIndex) {
				case 0:
					flipped = !flipped;
					setupMenu[cursorIndex] = !flipped ? GameMidlet.strings[65] : GameMidlet.strings[66];
					animIndex = 0;
					break;
				case 5:
					// The list switches to side 0's player-name array. A fire on it then opens the
					// name editor, and back returns to setupMenu.
					currentMenu = MatchScreen.playerNames[0];
					cursorIndex = 0;
					break;
				case 4:
					showTextInput(GameMidlet.strings[71], teamNames[23], 15);
					break;
				case 1:
					// Colours wrap over the 8-entry palette; skins wrap over 3.
					if (colorIndexA < palette.length - 1) {
						++colorIndexA;
					} else {
						colorIndexA = 0;
					}
					setupMenu[cursorIndex] = GameMidlet.strings[67] + (colorIndexA + 1);
					// The colour goes into slot 0 or 2 of team 23, the set being edited as chosen
					// by flipped. Colour 2 goes into slot 1 or 3 the same way.
					teamData[23][flipped ? 2 : 0] = palette[colorIndexA];
					changed = 1;
					break;
				case 2:
					if (colorIndexB < palette.length - 1) {
						++colorIndexB;
					} else {
						colorIndexB = 0;
					}
					setupMenu[cursorIndex] = GameMidlet.strings[68] + (colorIndexB + 1);
					teamData[23][flipped ? 3 : 1] = palette[colorIndexB];
					changed = 1;
					break;
				case 3:
					if (skinIndex < skinColors.length - 1) {
						++skinIndex;
					} else {
						skinIndex = 0;
					}
					setupMenu[cursorIndex] = GameMidlet.strings[69] + (skinIndex + 1);
					teamData[23][4] = skinColors[skinIndex];
					changed = 2;
					break;
				}
				// A colour change rebuilds only the edited side's icons. A skin change affects
				// both sets, so both are rebuilt.
				if (changed != 0) {
					if (!flipped || (changed == 2)) {
						pieceSprites = null;
						System.gc();
						pieceSprites = buildSprites(23, 0);
					}
					if (flipped || (changed == 2)) {
						altPieceSprites = null;
						System.gc();
						altPieceSprites = buildSprites(23, 2);
					}
				}
			} else if ((screenState == 4) && (currentMenu == MatchScreen.playerNames[0])) {
				showTextInput(GameMidlet.strings[73], MatchScreen.playerNames[0][cursorIndex], 16);
			} else if (currentMenu == tableMenu) {
				if (dragging) {
					return;
				}
				switch (cursorIndex) {
				case 0:
					// Cycles the selected zone through 0 to 10. Once a first zone is picked, zone
					// 0 is skipped: from 10 the next is 1, and from 1 the previous is 10.
					if (++selectedCell > 10) {
						selectedCell = (animIndex == -1 ? 0 : 1);
					}
					break;
				case 1:
					if (--selectedCell < (animIndex == -1 ? 0 : 1)) {
						selectedCell = 10;
					}
					break;
				case 2:
					// Zone 0 cannot be swapped. cmdTimer = 20 shows the refusal header for 20
					// frames.
					if (selectedCell == 0) {
						cmdTimer = 20;
						break;
					} else if (animIndex == -1) {
						// The first pick stores the zone in animIndex, moves the selection to the
						// next zone and places marker A on the picked zone's centre.
						animIndex = selectedCell;
						if (++selectedCell > 10) {
							selectedCell = 1;
						}
						tableMenu[cursorIndex] = GameMidlet.strings[78];
						cursorA.posX = MatchScreen.zoneBounds[animIndex][0] + (MatchScreen.zoneBounds[animIndex][2] >> 1);
						cursorA.posY = MatchScreen.zoneBounds[animIndex][1] + (MatchScreen.zoneBounds[animIndex][3] >> 1);
						break;
					} else if (animIndex != selectedCell) {
						// A second, different zone starts the swap. Each marker is sent to the
						// other's centre while swapStats exchanges the two players' data at once.
						dragging = true;
						cursorB.posX = MatchScreen.zoneBounds[selectedCell][0] + (MatchScreen.zoneBounds[selectedCell][2] >> 1);
						cursorB.posY = MatchScreen.zoneBounds[selectedCell][1] + (MatchScreen.zoneBounds[selectedCell][3] >> 1);
						playerLeftX = cursorB.posX;
						playerLeftY = cursorB.posY;
						playerRightX = cursorA.posX;
						playerRightY = cursorA.posY;
						MatchScreen.swapStats(animIndex, selectedCell);
					} else {
						animIndex = -1;
					}
					tableMenu[cursorIndex] = GameMidlet.strings[76];
					break;
                case 3:
                    animIndex = -1;
					tableMenu[2] = GameMidlet.strings[76];
					// Reset reloads side 0's page for the left team, undoing every swap made so
					// far.
					loadTeamPage(selectedLeft, 0);
					break;
				}
			} else if (currentMenu == rulesMenu) {
				switch (cursorIndex) {
				case 0:
					if (screenState == 7) {
						// Start match: mode 0 for a friendly, 12 in the cup group, 13 in the
						// knockout. Option -2 is passed in each case.
						startMatch(selectedLeft, selectedRight, 0, -2);
					} else if (screenState == 9) {
						startMatch(selectedLeft, selectedRight, 12, -2);
					} else if (screenState == 10) {
						startMatch(selectedLeft, selectedRight, 13, -2);
					}
					break;
				case 1:
					if (screenState == 7) {
						// The friendly's table runs in state 6. The cup states keep their own
						// number and show the table through subState.
						startTable((short) 6);
					} else {
						startTable(screenState);
					}
					break;
				case 2:
					if (++difficulty == 3) {
						difficulty = 0;
					}
					if (difficulty == 0) {
						rulesMenu[cursorIndex] = GameMidlet.strings[54];
					} else if (difficulty == 1) {
						rulesMenu[cursorIndex] = GameMidlet.strings[50];
					} else if (difficulty == 2) {
						rulesMenu[cursorIndex] = GameMidlet.strings[51];
					}
					break;
				case 3:
					if (roundCount == 2) {
						roundCount = 3;
					} else if (roundCount == 3) {
						roundCount = 5;
					} else if (roundCount == 5) {
						roundCount = 10;
					} else if (roundCount == 10) {
						roundCount = 2;
					}
					rulesMenu[cursorIndex] = roundCount + GameMidlet.strings[52];
					break;
				case 4:
					if (++extraOption == 4) {
						extraOption = 0;
					}
					if (extraOption == 0) {
						rulesMenu[cursorIndex] = GameMidlet.strings[55];
					} else {
						rulesMenu[cursorIndex] = GameMidlet.strings[53] + extraOption;
					}
					break;
				}
			} else if (currentMenu == levelMenu) {
				// The level index is kept for updateMessage, which starts the practice match at
				// this level after its text.
				subState = cursorIndex;
				switch (cursorIndex) {
				case 0:
					showWrappedMessage(GameMidlet.strings[80], GameMidlet.strings[81], (short) 13);
					break;
				case 3:
					resetGame((short) 3);
					break;
				case 1:
					showWrappedMessage(GameMidlet.strings[84], GameMidlet.strings[85], (short) 13);
					break;
                case 2:
                    showWrappedMessage(GameMidlet.strings[82], GameMidlet.strings[83], (short) 13);
                    break;
				}
			} else if (currentMenu == highscoreMenu) {
				switch (cursorIndex) {
				case 0:
					showHighscoreMessage();
					break;
				case 1:
					if (hasRank) {
						showWrappedMessage(GameMidlet.strings[88], rankText, (short) 11);
					} else {
						// State 24 shows the sending message while the worker thread fetches
						// rankings (mode 2, no name or score).
						screenState = 24;
						submitScore(2, gameCode, portalCode, "", "");
					}
					break;
				case 2:
					// A score is sent only while scoreSubmitted is true. submitScore clears it, so
					// each stored best score is sent once.
					if (scoreSubmitted) {
						screenState = 24;
						submitScore(1, gameCode, portalCode, MatchScreen.defaultPlayerName, String.valueOf(MatchScreen.bestScore));
					} else {
						showWrappedMessage(GameMidlet.strings[88], GameMidlet.strings[93], (short) 11);
					}
					break;
				}
			} else if (currentMenu == cupMenu) {
				switch (cursorIndex) {
				case 0:
					// A new cup deletes the saved FF2 progress, then opens the grid to pick the
					// player's team.
					deleteRecord("FF2");
					resetGame((short) 9);
					subState = 1;
					break;
				case 1:
					// loadRecord sets screenState to 9 or 10 from the saved stage. State 9 resumes
					// at the group menu, and state 10 at the bracket.
					if (loadRecord("FF2", 0)) {
						if (screenState == 9) {
							cupSprite = null;
							System.gc();
							selectedLeft = MatchScreen.groupTable[MatchScreen.ownSlot][0];
							showListMenu(pairMenu, (short) 9);
							subState = 2;
						} else {
							resetCupMenu();
						}
					} else {
						resetGame((short) 9);
						subState = 1;
					}
					break;
				}
			} else if (currentMenu == pickMenu) {
				switch (cursorIndex) {
				case 0:
					// The rival for the next group game comes from the row at rivalSlot. The match
					// font is dropped after showTeamSelect.
					selectedRight = MatchScreen.groupTable[MatchScreen.rivalSlot][0];
					showTeamSelect((short) 9);
					MatchScreen.fontGlyphs = null;
					subState = 3;
					break;
				case 1:
					// Redraws the group with the same own team.
					MatchScreen.drawGroup(selectedLeft);
					break;
				}
			} else if (currentMenu == pairMenu) {
				switch (cursorIndex) {
				case 0: {
					selectedRight = -1;
					// Takes the last group row whose COL_SELECTED is 0 as the next opponent and
					// records its row in rivalSlot.
					for (int idx = MatchScreen.groupTable.length; idx-- != 0;) {
						if (MatchScreen.groupTable[idx][MatchScreen.COL_SELECTED] == 0) {
							MatchScreen.rivalSlot = idx;
							selectedRight = MatchScreen.groupTable[idx][0];
							break;
						}
					}
					if (selectedRight != -1) {
						showTeamSelect((short) 9);
						subState = 3;
					} else if ((MatchScreen.groupTable[0][MatchScreen.COL_GAMES] == 3) && (MatchScreen.groupTable[MatchScreen.ownSlot][MatchScreen.COL_POINTS] == MatchScreen.groupTable[0][MatchScreen.COL_POINTS])) {
						MatchScreen.drawBracket();
						screenState = 10;
						saveRecord("FF2");
						resetCupMenu();
					} else {
						deleteRecord("FF2");
						showWrappedMessage(GameMidlet.strings[102], GameMidlet.strings[112], (short) 9);
						subState = 5;
					}
					break;
				}
				case 1:
					showListMenu(mainMenu, (short) 0);
					break;
				}
			}
		}
	}

	/**
	 * Shows the cup entry menu in state 9 over the cup image. The second item, to continue, is
	 * offered only when an FF2 record could be read.
	 */
	private void showCupMenu() {
		titleSprite = null;
		System.gc();
		openResource("/gui.bin");
		if (cupSprite == null) {
			cupSprite = new SpriteImage("cup.png");
		}
		subState = 0;
		// This also restores the saved tables and changes screenState, which showListMenu below
		// sets back to 9.
		if (loadRecord("FF2", 0)) {
            cupMenu = new String[]{GameMidlet.strings[106], GameMidlet.strings[108]};
		} else {
            cupMenu = new String[]{GameMidlet.strings[106]};
		}
		showListMenu(cupMenu, (short) 9);
	}

	/**
	 * subState chooses the cup-group view: 0 entry menu, 1 team grid, 2 standings with menu, 3
	 * rules, 4 formation table, 5 closing message.
	 */
	private void paintCupState(Graphics g) {
		switch (subState) {
		case 0:
			paintBackground(g);
			paintHeader(g, GameMidlet.strings[101]);
			cupSprite.drawClipped(g, 66 - (cupSprite.width >> 1), 29);
			paintList(g, 66 - (menuWidth >> 1), 109);
			break;
		case 1:
			paintPlay(g);
			break;
		case 2:
			paintRoster(g);
			paintList(g, 66 - (menuWidth >> 1), 109);
			break;
		case 3:
			paintTeamSelect(g);
			break;
		case 4:
			paintTable(g);
			break;
		case 5:
			paintBackground(g);
			paintMenu(g);
			break;
		}
	}

	/**
	 * Routes input for the same subState values that paintCupState draws. In the closing message,
	 * fire returns to the main menu.
	 */
	private void updateCupState() {
		switch (subState) {
		case 0:
			handleMenuInput();
			break;
		case 1:
			updatePlay();
			break;
		case 2:
		case 3:
			handleMenuInput();
			break;
		case 4:
			updateTable();
			break;
		case 5:
			if (consumeKey(1024)) {
				showListMenu(mainMenu, (short) 0);
				break;
			}
			updateScroll();
			break;
		}
	}

	/**
	 * Knockout stage: 0 shows the bracket and starts the next tie on fire, 1 is the rules screen,
	 * 2 is the formation table, and 3 is the winner screen.
	 */
	private void updatePairState() {
		switch (subState) {
		case 0:
			if (consumeKey(1024)) {
				cupSprite = null;
				subState = 1;
				// Both teams come from bracket entries at ownSlot and rivalSlot.
				selectedLeft = MatchScreen.bracket[MatchScreen.ownSlot];
				selectedRight = MatchScreen.bracket[MatchScreen.rivalSlot];
				showTeamSelect((short) 10);
			} else if (consumeKey(2048)) {
				showListMenu(mainMenu, (short) 0);
			}
			break;
		case 1:
			handleMenuInput();
			break;
		case 2:
			updateTable();
			break;
		case 3:
			++animIndex;
			if (consumeKey(1024)) {
				showListMenu(mainMenu, (short) 0);
			}
			break;
		}
	}

	private void paintPairState(Graphics g) {
		switch (subState) {
		case 0:
			paintBracket(g);
			break;
		case 1:
			paintTeamSelect(g);
			break;
		case 2:
			paintTable(g);
			break;
		case 3:
			paintCupSelect(g);
			break;
		}
	}

	/**
	 * Prepares the winner screen, with the cup image and the sprites of the team in bracket[0].
	 */
	private void loadCupScreen() {
		openResource("/gui.bin");
		if (cupSprite == null) {
			cupSprite = new SpriteImage("cup.png");
		}
		openResource("/res.bin");
		pieceSprites = buildSprites(MatchScreen.bracket[0], 0);
		subState = 3;
	}

	/**
	 * Shows the cup above two rows of the winning team's sprites: six copies of frame 0,
	 * alternately 1 px lower, and five of frame 30.
	 */
	private void paintCupSelect(Graphics g) {
		paintBackground(g);
		paintHeader(g, GameMidlet.strings[103]);
		int boxW = 96;
		int boxH = cupSprite.height + 32 + 10;
		int boxY = 19 + 5;
		drawPanel(g, 132 - boxW >> 1, boxY, boxW, boxH);
		boxY += 4;
		int cell = 12;
		cupSprite.drawClipped(g, 132 - cupSprite.width >> 1, boxY);
		int startX = 132 - (6 * cell) >> 1;
		int startX2 = 132 - (5 * cell) >> 1;
		int gap = cupSprite.height + 5;
		int x = startX;
		int y = boxY + gap;
		for (int i = 0; i < 6; i++) {
			pieceSprites[0].drawClipped(g, x, y + (i & 1));
			x += cell;
		}
		gap = 8;
		int x2 = startX2;
		y += gap;
		for (int j = 0; j < 5; j++) {
			pieceSprites[30].drawClipped(g, x2, y);
			x2 += cell;
		}
		paintSoftKeys(g, true, false);
	}

	private void resetCupMenu() {
		subState = 0;
		openResource("/gui.bin");
		if (cupSprite == null) {
			cupSprite = new SpriteImage("cup.png");
		}
	}

	/**
	 * Draws the bracket: four teams in bracket[0..3] on the bottom row and the two finalists in
	 * bracket[4] and [5] above, joined by lines to the cup. A bracket[4] of -1 means the finalists
	 * are not yet known, so grey boxes are drawn instead.
	 */
	private void paintBracket(Graphics g) {
		paintBackground(g);
		int labelX = 28;
		int startX = 12;
		int top = 24;
		cupSprite.drawClipped(g, 132 - cupSprite.width >> 1, top);
		int lineX = 28;
		int spacing = startX + 17;
		int bottom = top + (12 + cupSprite.height);
		g.setClip(0, 0, 132, 176);
		g.setColor(16777215);
		g.fillRect(66, bottom - 12, 1, 6);
		lineX += 8;
		g.fillRect(lineX, bottom - 6, 1, 24);
		g.fillRect(lineX, bottom - 6, spacing << 1, 1);
		g.fillRect(lineX + (spacing << 1), bottom - 6, 1, 24);
		int colCursor = startX;
		g.fillRect(colCursor + 8, bottom + 6 + 12, spacing * 3, 1);
		for (int i = 0; i < 4; i++) {
			g.fillRect(colCursor + 8, bottom + 6 + 12, 1, 6);
			colCursor += spacing;
		}
		if (MatchScreen.bracket[4] == -1) {
			g.setColor(0);
			g.fillRect(labelX, bottom, 17, 12);
			g.fillRect(labelX + (spacing << 1), bottom, 17, 12);
			g.setColor(8421504);
			g.fillRect(labelX + 1, bottom + 1, 15, 10);
			g.fillRect(labelX + (spacing << 1) + 1, bottom + 1, 15, 10);
		} else {
			tileSprites[MatchScreen.bracket[4]].drawClippedCopy(g, labelX, bottom);
			tileSprites[MatchScreen.bracket[5]].drawClippedCopy(g, labelX + (spacing << 1), bottom);
		}
		bottom += 24;
		for (int i = 0; i < 4; i++) {
			tileSprites[MatchScreen.bracket[i]].drawClipped(g, startX, bottom);
			startX += spacing;
		}
		paintHeader(g, MatchScreen.bracket[4] == -1 ? GameMidlet.strings[105] : GameMidlet.strings[104]);
		paintSoftKeys(g, true, true);
	}

	/**
	 * Draws the group standings: for each of the four rows, the team's flag and its games, wins,
	 * draws, losses and points in 15 px columns, using the match font.
	 */
	private void paintRoster(Graphics g) {
		paintBackground(g);
		g.setClip(0, 0, 132, 176);
		int panelX = 11;
		int panelY = 1;
		g.setColor(4152083);
		g.fillRect((panelX + 3), (panelY + 3), 110, 72);
		g.setColor(15229979);
		g.fillRect(panelX, panelY, 110, 72);
		g.setColor(16315392);
		g.drawRect(panelX + 1, panelY + 1, 107, 69);
		g.fillRect(panelX + 1, (panelY + 12) + 3, 107, 1);
		int col0 = panelX + 4;
		int rowY = panelY + 2;
		int col1 = panelX;
		col1 += 35;
		int col2 = col1 + 15;
		int col3 = col2 + 15;
		int col4 = col3 + 15;
		int col5 = col4 + 15;
		drawShadowText(g, GameMidlet.strings[113], col0, rowY, 20);
		drawShadowText(g, GameMidlet.strings[114], col1, rowY, 20);
		drawShadowText(g, GameMidlet.strings[115], col2, rowY, 20);
		drawShadowText(g, GameMidlet.strings[116], col3, rowY, 20);
		drawShadowText(g, GameMidlet.strings[117], col4, rowY, 20);
		drawShadowText(g, GameMidlet.strings[118], col5, rowY, 20);
		int textY = panelY + 12 + 5;
		// Centres the match font's glyph height in a 12 px row.
		int nameOffset = 12 - MatchScreen.fontGlyphs[0].height >> 1;
		for (int row = 0; row < 4; row++) {
			tileSprites[MatchScreen.groupTable[row][0]].drawClippedCopy(g, col0, textY);
			MatchScreen.drawText(g, String.valueOf(MatchScreen.groupTable[row][MatchScreen.COL_GAMES]), col1, textY + nameOffset);
			MatchScreen.drawText(g, String.valueOf(MatchScreen.groupTable[row][MatchScreen.COL_WINS]), col2, textY + nameOffset);
			MatchScreen.drawText(g, String.valueOf(MatchScreen.groupTable[row][MatchScreen.COL_DRAWS]), col3, textY + nameOffset);
			MatchScreen.drawText(g, String.valueOf(MatchScreen.groupTable[row][MatchScreen.COL_LOSSES]), col4, textY + nameOffset);
			MatchScreen.drawText(g, String.valueOf(MatchScreen.groupTable[row][MatchScreen.COL_POINTS]), col5, textY + nameOffset);
			textY += 13;
		}
	}

    private void showRankings() {
        loadMenuAssets();
        showWrappedMessage(GameMidlet.strings[120], GameMidlet.strings[121], (short) 11);
    }

    /**
     * Lists the names gathered for the left side, then those for the right, in one scrolling text.
     * The empty string added first gives a blank line between the two groups.
     */
    private void showLeftRight() {
        loadMenuAssets();
        leftNames.addElement("");
        String[] items = new String[rightNames.size() + leftNames.size()];
        int idx = 0;
        for (int i = 0; i < leftNames.size(); i++) {
            items[idx++] = (String) leftNames.elementAt(i);
        }
        for (int i = 0; i < rightNames.size(); i++) {
            items[idx++] = (String) rightNames.elementAt(i);
        }
        showMenu(GameMidlet.strings[119], items, (short) 11);
    }

	/**
	 * Handles fire on the post-match message. It returns to the high-score menu from the ranking
	 * view. Otherwise it continues the cup according to the finished game mode, or goes to the
	 * main menu.
	 */
	private void updateRankPrompt() {
		updateScroll();
		if (menuTitle == GameMidlet.strings[88]) {
			if (consumeKey(1024)) {
				showListMenu(highscoreMenu, (short) 0);
			}
		} else if (consumeKey(1024)) {
			// After a group game (mode 12) the progress menu returns and the group table is saved
			// to FF2 while screenState is still 9.
			if (MatchScreen.gameMode == 12) {
				showListMenu(pairMenu, (short) 9);
				saveRecord("FF2");
				subState = 2;
			} else if ((MatchScreen.gameMode == 13) || (MatchScreen.gameMode == 11)) {
				// Play continues when bracket[4] equals bracket[0], and at slot 6 also
				// bracket[6]. Slot 6 ends with the cup screen and a deleted save.
				if ((MatchScreen.bracket[4] == MatchScreen.bracket[0]) && ((MatchScreen.ownSlot != 6) || (MatchScreen.bracket[4] == MatchScreen.bracket[6]))) {
					screenState = 10;
					if (MatchScreen.ownSlot == 6) {
						deleteRecord("FF2");
						loadCupScreen();
					} else {
						saveRecord("FF2");
						resetCupMenu();
					}
				} else {
					deleteRecord("FF2");
					showListMenu(mainMenu, (short) 0);
				}
			} else {
				showListMenu(mainMenu, (short) 0);
			}
		}
	}

	/**
	 * Reads the team file: a count byte, then per team five colour ints and 11 players, each a
	 * name and three rating bytes. It keeps the colours and each team's integer average per
	 * rating. With ratings summing to 80, the average is 80 / 11 = 7.
	 */
	private void loadTeams() {
		openResource("/gui.bin");
		// Any read error is swallowed, leaving the arrays filled only up to where the error
		// struck.
		try {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(readResource("ti.bin")));
			byte count = stream.readByte();
			statsC = new short[count];
            statsA = new short[count];
            statsB = new short[count];
			teamData = new int[count][];
			for (int i = 0; i < count; i++) {
				teamData[i] = new int[5];
				teamData[i][0] = stream.readInt();
				teamData[i][1] = stream.readInt();
				teamData[i][2] = stream.readInt();
				teamData[i][3] = stream.readInt();
				teamData[i][4] = stream.readInt();
				short totalB = 0;
                short totalC = 0;
				short totalA = 0;
				// average the three per-player ratings over the 11 players
				for (int j = 0; j < 11; j++) {
					stream.readUTF();
					totalC += stream.readByte();
					totalB += stream.readByte();
					totalA += stream.readByte();
				}
				statsB[i] = (short) (totalB / 11);
				statsC[i] = (short) (totalC / 11);
				statsA[i] = (short) (totalA / 11);
			}
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Loads one team's 11 player names and ratings into MatchScreen's arrays for the given side,
	 * creating the outer arrays on first use. Side 0 is the player's own page, the one edited and
	 * saved.
	 */
	private void loadTeamPage(int teamIndex, int side) {
		openResource("/gui.bin");
		if (MatchScreen.playerNames == null) {
			MatchScreen.playerNames = new String[2][];
		}
		MatchScreen.playerNames[side] = new String[11];
		if (MatchScreen.speedRatings == null) {
			MatchScreen.speedRatings = new short[2][];
		}
		if (MatchScreen.kickRatings == null) {
			MatchScreen.kickRatings = new short[2][];
		}
		if (MatchScreen.skillRatings == null) {
			MatchScreen.skillRatings = new short[2][];
		}
		MatchScreen.speedRatings[side] = new short[11];
		MatchScreen.kickRatings[side] = new short[11];
		MatchScreen.skillRatings[side] = new short[11];
		try {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(readResource("ti.bin")));
			stream.readByte();
			// Teams are found by a linear skip: 20 bytes of colours, then 11 names with their
			// three rating bytes, per earlier team.
			for (int i = 0; teamIndex != i; i++) {
				stream.skip(20L);
				for (int j = 0; j < 11; j++) {
					stream.readUTF();
					stream.skip(3L);
				}
			}
			stream.skip(20L);
			for (int i = 0; i < 11; i++) {
				MatchScreen.playerNames[side][i] = stream.readUTF();
				MatchScreen.kickRatings[side][i] = stream.readByte();
				MatchScreen.speedRatings[side][i] = stream.readByte();
				MatchScreen.skillRatings[side][i] = stream.readByte();
			}
			stream.close();
		} catch (Exception e) {
		}
		// Team 23 is editable, so its saved names replace the packed ones.
		if (teamIndex == 23) {
			loadRecord("FF1", side);
		}
	}

	/**
	 * Uploads are enabled only when the upload property is exactly "1". The URL and codes are read
	 * only then, so they stay null otherwise.
	 */
	private void readAppProperties() {
		String upload = midlet.getAppProperty("ms-highscoreUpload");
		if (upload != null) {
			onlineEnabled = upload.trim().equals("1");
		}
		if (onlineEnabled) {
			String url = midlet.getAppProperty("ProvisionX-Highscore-Url");
			if (url != null) {
				uploadUrl = new String(url.trim());
			}
			String code = midlet.getAppProperty("ProvisionX-Highscore-gameCode");
			if (code != null) {
				gameCode = new String(code.trim());
			}
			String portal = midlet.getAppProperty("ProvisionX-Highscore-portalCode");
			if (portal != null) {
				portalCode = new String(portal.trim());
			}
		}
	}

	/**
	 * Builds the request body and starts a second thread on this object. Because the frame loop
	 * already runs, that thread goes straight to uploadScore. Mode 1 sends a name and score, and
	 * mode 2 asks for rankings.
	 */
	private void submitScore(int mode, String code, String portal, String playerName, String score) {
		try {
			payloadBuffer = new ByteArrayOutputStream();
			payloadOut = new DataOutputStream(payloadBuffer);
			payloadOut.writeInt(mode);
			payloadOut.writeUTF(portal);
			payloadOut.writeUTF(code);
            // Everything written after this point is scrambled by uploadScore. The mode int and
            // the two codes stay readable.
            payloadStart = payloadBuffer.size();
			payloadOut.writeUTF("playerName");
			payloadOut.writeUTF(playerName);
			payloadOut.writeUTF("score");
			payloadOut.writeUTF(score);
			new Thread(this).start();
			if (mode == 1) {
                scoreSubmitted = false;
			}
		} catch (Exception e) {
			showWrappedMessage(GameMidlet.strings[88], GameMidlet.strings[91], (short) 11);
		}
	}

	/**
	 * Runs on the worker thread. It sends the body as a POST and reads the whole reply. On success
	 * it builds rankText, sets hasRank and shows the list. On any failure it shows the error text.
	 * Either way it switches the screen from this thread.
	 */
	private void uploadScore() {
		DataInputStream input = null;
		HttpConnection connection = null;
		try {
			byte[] payload = payloadBuffer.toByteArray();
			// the part after the header is XOR-scrambled with the service key
			if (("SCORE_SERVICE_KEY" != null) && ("SCORE_SERVICE_KEY".length() > 0)) {
				byte[] key = "SCORE_SERVICE_KEY".getBytes();
				// The key is indexed by the absolute byte position, not by the distance from
				// payloadStart. With payloadStart at 20, the first scrambled byte uses key[20 %
				// length].
				for (int i = payloadStart; i < payload.length; i++) {
					payload[i] = (byte) (payload[i] ^ key[i % key.length]);
				}
			}
			payloadBuffer.close();
			payloadOut.close();
			connection = (HttpConnection) Connector.open(uploadUrl);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Length", Integer.toString(payload.length));
			connection.setRequestProperty("Connection", "close");
			OutputStream requestStream = connection.openOutputStream();
			requestStream.write(payload);
			requestStream.flush();
			requestStream.close();
			input = connection.openDataInputStream();
			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int marker = 0;
				while ((marker = input.read()) != -1) {
					buffer.write(marker);
				}
				byte[] responseBytes = buffer.toByteArray();
				buffer.close();
				input.close();
				ByteArrayInputStream responseStream = new ByteArrayInputStream(responseBytes);
				if (responseStream != null) {
					DataInputStream reader = new DataInputStream(responseStream);
					// Response layout: an 8-byte value that is ignored, then an int status. Only
					// status 1 shows the ranking; any other shows the error message. It is followed
					// by an int rank (-1 for none), an ignored string, an entry count, and a name
					// and score string per entry.
					reader.readLong();
					if (reader.readInt() == 1) {
						int rank = reader.readInt();
						reader.readUTF();
						int count = reader.readInt();
						// At most ten entries are read and shown, whatever count the server sends.
						if (count > 10) {
							count = 10;
						}
						if (rank != -1) {
							rankText = GameMidlet.strings[92] + rank + "\n\n";
						} else {
							rankText = "";
						}
						for (int i = 0; i < count; i++) {
							rankText = rankText + (i + 1) + ". " + reader.readUTF() + " " + reader.readUTF() + "\n";
						}
                        hasRank = true;
						showWrappedMessage(GameMidlet.strings[88], rankText, (short) 11);
					} else {
						showWrappedMessage(GameMidlet.strings[88], GameMidlet.strings[91], (short) 11);
					}
				}
			} else {
				showWrappedMessage(GameMidlet.strings[88], GameMidlet.strings[91], (short) 11);
			}
		} catch (Exception e) {
			showWrappedMessage(GameMidlet.strings[88], GameMidlet.strings[91], (short) 11);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Opens a packed archive and reads its index: a short header size, a short entry count, then
	 * per entry a UTF name, an int offset counted from the header end, and a short size. Reopening
	 * the archive already open does nothing.
	 */
	public static void openResource(String name) {
		try {
			if (currentResource.equals(name)) {
				return;
			}
			closeResource(true);
			currentResource = name;
			resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(currentResource));
			short headerSize = resourceStream.readShort();
			resourceNames = new String[resourceStream.readShort()];
			resourceOffsets = new int[resourceNames.length];
			resourceSizes = new short[resourceNames.length];
			for (int i = 0; i < resourceNames.length; i++) {
				resourceNames[i] = resourceStream.readUTF();
				resourceOffsets[i] = resourceStream.readInt() + headerSize;
				resourceSizes[i] = resourceStream.readShort();
			}
			// This assumes the index takes exactly headerSize bytes, so the stream now sits at the
			// first entry's data.
			resourcePos = headerSize;
		} catch (Exception e) {
		}
	}

	/**
	 * Returns a named entry's bytes from the open archive, or null when the name is absent or
	 * reading fails. Entries are read fastest in file order, because the stream only skips
	 * forward.
	 */
	public static byte[] readResource(String name) {
		try {
			for (int i = 0; i < resourceNames.length; i++) {
				if (name.equals(resourceNames[i])) {
					// reuse the open stream when the entry lies ahead, otherwise reopen
					if ((resourceStream != null) && (resourcePos <= resourceOffsets[i])) {
						if (resourcePos <= resourceOffsets[i]) {
							resourceStream.skip(resourceOffsets[i] - resourcePos);
                        }
					} else {
						// An entry behind the current position needs a fresh stream.
						// closeResource(false) keeps the index, so the archive need not be parsed
						// again.
						closeResource(false);
                        resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(currentResource));
						resourceStream.skipBytes(resourceOffsets[i]);
					}
                    // Sizes are stored as shorts, so each entry holds at most 32767 bytes.
                    byte[] bytes = new byte[resourceSizes[i]];
					resourceStream.readFully(bytes);
					resourcePos = resourceOffsets[i] + resourceSizes[i];
					return bytes;
                }
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * With reset true the index is forgotten as well, so the next openResource parses the archive
	 * again even when it has the same name.
	 */
	public static void closeResource(boolean reset) {
		if (resourceStream != null) {
			if (reset) {
				currentResource = "";
				resourceNames = null;
				resourceOffsets = null;
				resourceSizes = null;
			}
			try {
				resourceStream.close();
				resourceStream = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads record 1 of the named store, creating the store if missing. It returns true only when
	 * a record was read in full. Names are matched by reference, so callers pass the same literals
	 * used here.
	 */
	private boolean loadRecord(String name, int side) {
		boolean loaded = false;
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				ByteArrayInputStream stream = new ByteArrayInputStream(record);
				DataInputStream reader = new DataInputStream(stream);
			l1: {
					if (name == "FF0") {
						MainCanvas.musicEnabled = reader.readBoolean();
						MainCanvas.running = reader.readBoolean();
						roundCount = reader.readInt();
						difficulty = reader.readInt();
						extraOption = reader.readInt();
						MatchScreen.bestScore = reader.readInt();
						MatchScreen.defaultPlayerName = reader.readUTF();
						scoreSubmitted = reader.readBoolean();
						secondPlayer = reader.readBoolean();
					} else {
						if (name == "FF1") {
							teamNames[23] = reader.readUTF();
							if (MatchScreen.playerNames != null) {
								// Player names are stored from index 10 down to 0 and colours from
								// slot 4 down to 0, mirroring saveRecord. Without a loaded page
								// the names are still read, to reach the colours.
								for (int idx = 11; idx-- != 0;) {
									MatchScreen.playerNames[side][idx] = reader.readUTF();
								}
							} else {
								for (int idx = 11; idx-- != 0;) {
									reader.readUTF();
								}
							}
							for (int teamIdx = 5; teamIdx-- != 0;) {
								teamData[23][teamIdx] = reader.readInt();
							}
						}
						if (name == "FF2") {
							// Reading FF2 also sets screenState to 9 or 10 from the stored stage
							// flag, and callers rely on this.
							boolean cupMode = reader.readBoolean();
							screenState = cupMode ? (short) 10 : (short) 9;
							if (cupMode) {
								MatchScreen.bracket = new short[7];
								for (int idx = 7; idx-- != 0;) {
									MatchScreen.bracket[idx] = reader.readShort();
								}
							} else {
								MatchScreen.groupTable = new short[4][7];
								for (int row = 4; row-- != 0;) {
									for (int col = 7; col-- != 0;) {
										MatchScreen.groupTable[row][col] = reader.readShort();
									}
								}
							}
							MatchScreen.ownSlot = reader.readInt();
							MatchScreen.rivalSlot = reader.readInt();
						}
					}
				}
				reader.close();
                stream.close();
				loaded = true;
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return loaded;
	}

    /**
     * Writes the named store's single record, in the layouts loadRecord expects. It returns false
     * on any failure.
     */
    public boolean saveRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(buffer);
            l1:
            {
                if (name == "FF0") {
                    writer.writeBoolean(MainCanvas.musicEnabled);
                    writer.writeBoolean(MainCanvas.running);
                    writer.writeInt(roundCount);
                    writer.writeInt(difficulty);
                    writer.writeInt(extraOption);
                    writer.writeInt(MatchScreen.bestScore);
                    writer.writeUTF(MatchScreen.defaultPlayerName);
                    writer.writeBoolean(scoreSubmitted);
                    writer.writeBoolean(secondPlayer);
                } else {
                    if (name == "FF1") {
                        writer.writeUTF(teamNames[23]);
                        for (int idx = 11; idx-- != 0;) {
                            writer.writeUTF(MatchScreen.playerNames[0][idx]);
                        }
                        for (int teamIdx = 5; teamIdx-- != 0;) {
                            writer.writeInt(teamData[23][teamIdx]);
                        }
                    }
                    if (name == "FF2") {
                        // The stage flag comes from screenState: state 10 stores bracket, any
                        // other state stores groupTable.
                        writer.writeBoolean(screenState == 10);
                        if (screenState == 10) {
                            for (int idx = 7; idx-- != 0;) {
                                writer.writeShort(MatchScreen.bracket[idx]);
                            }
                        } else {
                            for (int row = 4; row-- != 0;) {
                                for (int col = 7; col-- != 0;) {
                                    writer.writeShort(MatchScreen.groupTable[row][col]);
                                }
                            }
                        }
                        writer.writeInt(MatchScreen.ownSlot);
                        writer.writeInt(MatchScreen.rivalSlot);
                    }
                }
            }

            byte[] bytes = buffer.toByteArray();
            writer.close();
            buffer.close();
            // The first save adds record 1. Later saves overwrite it, so the store never holds
            // more than one record.
            if (store.getNumRecords() <= 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

	/**
	 * Errors, such as the store not existing, are ignored.
	 */
	private void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {}
	}

	/**
	 * Recolours the shared piece image for a team and colour offset, then cuts it into 16x16
	 * frames. When MainCanvas.musicData is set, it is read as a frame table: the low six bits of
	 * each byte pick a source frame.
	 */
	public SpriteImage[] buildSprites(int teamIndex, int side) {
		if (pieceImageBytes == null) {
			openResource("/res.bin");
			// The raw bytes are cached in pieceImageBytes. showListMenu clears the cache for the
			// main, level and high-score menus.
			pieceImageBytes = readResource("pl.png");
			closeResource(true);
		}
		SpriteImage[] sprites = new SpriteImage(pieceImageBytes, teamIndex, side).split(16, 16);
		if (MainCanvas.musicData == null) {
			return sprites;
        }
		SpriteImage[] result = new SpriteImage[MainCanvas.musicData.length];
		for (int i = 0; i < result.length; i++) {
			byte code = MainCanvas.musicData[i];
			result[i] = new SpriteImage(sprites[code & 0x3F], (code & 0x40) != 0 ? 0 : 0);
		}
		return result;
	}

	// Recolours the PNG palette (PLTE chunk) with the team colours and rewrites the chunk CRC.
	public static byte[] patchImage(byte[] data, int teamIndex, int side) {
		int chunkPos = 37;
		for (int i = 0; i < data.length - 4; i++) {
			if ((data[i] == 80) && (data[i + 1] == 76) && (data[i + 2] == 84) && (data[i + 3] == 69)) {
				chunkPos = i;
				break;
			}
		}
		// The four bytes before the chunk type hold its big-endian data length.
		chunkPos -= 4;
		int pad = 0;
		int length = ((data[chunkPos] & 255) << 24 | (data[chunkPos + 1] & 255) << 16 | (data[chunkPos + 2] & 255) << 8 | data[chunkPos + 3] & 255) & ~0;
		chunkPos += 4;
		// The PNG CRC covers the chunk type and data, so the running value starts at -1 and takes
		// in the four type bytes before any palette entry.
		int crc = -1;
		for (int k = 0; k < 4; k++) {
			crc = crc32Step(data[chunkPos + k], crc);
		}
		chunkPos += 4;
		int start = chunkPos;
		// Each 3-byte entry is matched against four fixed colours, replaced by team colour slot
		// 0+side, slot 1+side, a darkened slot 1+side, or the skin slot 4. Then it is added to the
		// CRC, whether changed or not.
		for (int p = chunkPos; p < chunkPos + length; p += 3) {
			int red = data[p] & 255;
			int green = data[p + 1] & 255;
			int blue = data[p + 2] & 255;
			if ((red == 222) && (green == 0) && (blue == 33)) {
				int value = teamData[teamIndex][0 + side];
				data[p + 2] = (byte) value;
				data[p + 1] = (byte) (value >> 8);
				data[p] = (byte) (value >> 16);
			} else if ((red == 255) && (green == 255) && (blue == 255)) {
				int value = teamData[teamIndex][1 + side];
				data[p + 2] = (byte) value;
				data[p + 1] = (byte) (value >> 8);
				data[p] = (byte) (value >> 16);
			} else if ((red == 181) && (green == 181) && (blue == 181)) {
				int value = teamData[teamIndex][1 + side];
				int lowByte = value & 255;
				int midByte = value >> 8 & 255;
				int highByte = value >> 16 & 255;
				// x/2 + x/4 gives about three quarters of each channel: 200 becomes 100 + 50 =
				// 150.
				data[p + 2] = (byte) ((lowByte >> 1) + (lowByte >> 2));
				data[p + 1] = (byte) ((midByte >> 1) + (midByte >> 2));
				data[p] = (byte) ((highByte >> 1) + (highByte >> 2));
			} else if ((red == 247) && (green == 181) && (blue == 123)) {
				int value = teamData[teamIndex][4];
				data[p + 2] = (byte) value;
				data[p + 1] = (byte) (value >> 8);
				data[p] = (byte) (value >> 16);
			}
			int c1 = crc32Step(data[p], crc);
			int c2 = crc32Step(data[p + 1], c1);
			crc = crc32Step(data[p + 2], c2);
		}
		// The final CRC is the inverted running value, stored big-endian just after the palette
		// data.
		int finalCrc = ~crc;
		int crcPos = start + length;
		data[crcPos] = (byte) (finalCrc >> 24);
		data[crcPos + 1] = (byte) (finalCrc >> 16);
		data[crcPos + 2] = (byte) (finalCrc >> 8);
		data[crcPos + 3] = (byte) finalCrc;
		return data;
	}

	// One byte of the standard CRC-32 (reflected polynomial 0xEDB88320).
	private static int crc32Step(byte value, int crc) {
		// Mixes in one byte, then shifts out eight bits. Callers start from -1 and invert the
		// result at the end.
		int state = crc ^ value & 255;
		for (int bit = 0; bit < 8; bit++) {
			if ((state & 1) != 0) {
				state = state >>> 1 ^ -306674912;
			} else {
				state >>>= 1;
			}
		}
		return state;
	}

	/**
	 * Code points in the three ranges listed are treated as characters that may each stand on
	 * their own when breaking lines.
	 */
	private static boolean isCjkChar(int codePoint) {
		return ((codePoint >= 11904) && (codePoint < 44032)) || ((codePoint >= 63744) && (codePoint < 64256)) || ((codePoint >= 65280) && (codePoint < 65504));
	}

	/**
	 * Breaks text into lines no wider than maxWidth pixels. Each line grows one break at a time. A
	 * '\n' ends a line and is skipped. A line that grows too wide falls back to the previous
	 * break. A single word too wide for any line is cut at its longest prefix that fits.
	 */
	private static String[] wrapText(String text, int maxWidth, Font font) {
		Vector lines = new Vector();
		int lineStart = 0;
		int spare = 0;
        int from = 0;
		int newline;
		int length = text.length();
		String line = null;
		do {
			from = lineStart;
			newline = text.indexOf('\n', from);
			for (;;) {
				int prevEnd = from;
				String prevLine = line;
				from = nextWordBreak(text, from);
				// A newline before the next break ends the line there.
				if ((newline > -1) && (newline < from)) {
					from = newline;
				}
				line = text.substring(lineStart, from).trim();
				if (font.stringWidth(line) > maxWidth) {
                    // Falls back to the previous break when the line had one. Otherwise it
                    // searches for the longest prefix of the word that fits, from the longest
                    // down.
                    if (prevEnd == lineStart) {
						String candidate;
						for (int cut = line.length() - 1; cut > 0; --cut) {
							candidate = line.substring(0, cut);
                            if (font.stringWidth(candidate) <= maxWidth) {
								from = prevEnd + cut;
								line = candidate;
								break;
							}
						}
					} else {
						from = prevEnd;
                        line = prevLine;
					}
					break;
				}
                // The newline itself is skipped, so the next line starts after it.
                if (from == newline) {
					++from;
                    break;
				}
				if (from >= length) {
					break;
				}
			}
			lines.addElement(line);
			lineStart = from;
		} while (lineStart < length);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Returns the index after the next space, so the space stays with the word before it. It stops
	 * earlier at a character from isCjkChar. In "go home" from 0 the space is at 2, so 3 is
	 * returned. A single-width character returns start + 1.
	 */
	private static int nextWordBreak(String text, int start) {
		if (isCjkChar(text.charAt(start))) {
			return start + 1;
		}
		int spare = 0;
		int space;
		// The loop only repeats when the text starts with a space and the search starts at 0. It
		// steps past that leading space.
		while ((space = text.indexOf(' ', start)) == 0) {
			++start;
		}
		int limit = space;
		if (limit == -1) {
			limit = text.length();
		} else {
			++limit;
		}
		for (int i = start + 1; i < limit; i++) {
			if (isCjkChar(text.charAt(i))) {
				return i;
			}
		}
		return limit;
    }

	/**
	 * In match and message states, keys are passed to MainCanvas's held-key handling. On the title
	 * they advance the phase. Everywhere else they are turned into the masks read by consumeKey:
	 * up 2, down 4, left 8, right 16, fire 1024, back 2048, and 512 for the 0 key.
	 */
	public void keyPressed(int keyCode) {
		switch (screenState) {
		case 1:
		case 11:
		case 13:
		case 15:
			holdKey(keyCode);
			if (!secondPlayer) {
				int keyMask = keyState & 511;
				if (keyMask != 0) {
					if (keyMask != lastKey) {
						lastKey = keyMask;
                        break;
					}
					lastKey = 0;
				}
			}
			break;
		case 5:
			if (keyState == 0) {
				keyState = 1;
            } else if (keyState == 1) {
                keyState = 2;
			}
			break;
		default:
			// Canvas number codes 50, 56, 52, 54, 53 and 48 are keys 2, 8, 4, 6, 5 and 0. Fire is
			// also reached through -1 and back through -4.
			switch (keyCode) {
			case 50:
				pushKey(2);
				break;
			case 56:
				pushKey(4);
				break;
			case 52:
				pushKey(8);
                break;
			case 54:
				pushKey(16);
				break;
			case -1:
			case 53:
				pushKey(1024);
				break;
			case -4:
				pushKey(2048);
				break;
			case 48:
				pushKey(512);
                break;
            default:
                // Other keys fall back to game actions: UP 1, DOWN 6, LEFT 2, RIGHT 5, FIRE 8.
                switch (getGameAction(keyCode)) {
				case 1:
					pushKey(2);
					break;
				case 6:
					pushKey(4);
					break;
				case 2:
					pushKey(8);
                    break;
				case 5:
					pushKey(16);
					break;
				case 8:
					pushKey(1024);
                }
                break;
            }
			break;
		}
	}

	/**
	 * Releases are tracked only in the states that use held keys. Queued keys need no release.
	 */
	public void keyReleased(int keyCode) {
		switch (screenState) {
		case 1:
		case 11:
		case 13:
		case 15:
			releaseKey(keyCode);
			break;
		}
	}

	// Pending key codes are kept in a three-slot ring buffer.
	public static void pushKey(int key) {
		keyQueue[keyTail++] = key;
		if (keyTail >= 3) {
			keyTail = 0;
		}
		// When the tail catches the head, the head moves on and drops the oldest key. After
		// pushing a, b and c, the queue holds b and c.
		if ((short) keyTail == keyHead && ++keyHead >= 3) {
			keyHead = 0;
		}
	}

	/**
	 * Looks for the key between head and tail. On a match the whole queue is emptied, so the other
	 * keys queued in that frame are lost. When nothing matches, the queue is left as it was.
	 */
	public static boolean consumeKey(int key) {
		for (int index = keyHead; index != keyTail; ++index) {
			if (keyQueue[index] == key) {
				keyTail = 0;
				keyHead = 0;
                return true;
			}
			// After index 2 the scan goes back to 0, because the loop's increment turns -1 into 0.
			if (index == 2) {
				index = -1;
			}
		}

		return false;
	}

	public static void clearKeys() {
		keyTail = 0;
		keyHead = 0;
	}

	/**
	 * One frame of logic, chosen by screenState. States 16 to 26 are one-frame steps that load
	 * assets behind the loading screen and then move to a real screen.
	 */
	private void updateFrame() {
		// pauseRequested is set by hideNotify. Menu music restarts outside the match and pause screens.
		// The flag clears only once music is reported playing, so the restart is retried every
		// frame.
		if (pauseRequested && (screenState != 1) && (screenState != 14) && (screenState != 15)) {
			MainCanvas.playMusic(1);
			if (MainCanvas.isMusicPlaying()) {
				pauseRequested = false;
			}
		}
		switch (screenState) {
		case 0:
		case 4:
			// States 0 and 4 advance the icon animation every third frame, then fall through to
			// the shared menu input.
			if (++frameCounter > 2) {
				if (++animIndex >= cursorOffsets.length) {
					animIndex = 0;
				}
				frameCounter = 0;
			}
			// falls through
		case 7:
			handleMenuInput();
			break;
		case 1:
			// keyState holds the keys currently held, as kept by MainCanvas.
			gameBoard.update(keyState);
			break;
		case 2:
		case 3:
			updatePlay();
			break;
		case 5:
			updateTitle();
			break;
		case 6:
			updateTable();
			break;
		case 9:
			updateCupState();
			break;
		case 10:
			updatePairState();
			break;
		case 11:
			updateRankPrompt();
			break;
		case 12:
			updateSplash();
			break;
		case 13:
			updateMessage();
			break;
		case 14:
			handleMenuInput();
			break;
		case 15:
			updateScroll();
			if (consumeKey(1024)) {
				showListMenu(optionsMenu, (short) 14);
			}
			break;
		case 16:
            MainCanvas.playMusic(1);
            showLeftRight();
			break;
        case 17:
            MainCanvas.playMusic(1);
            showRankings();
            break;
        case 18:
            MainCanvas.playMusic(1);
            loadMenuAssets();
            showLevelMenu();
            break;
        // The start-up state, set by the constructor: load settings, read app properties, prepare
        // strings and menu assets, then begin the splash.
        case 19: {
            loadRecord("FF0", 0);
            readAppProperties();
            buildStrings();
            loadMenuAssets();
            onHide();
            initSplash();
            break;
        }
        case 21:
            MainCanvas.playMusic(1);
            loadMenuAssets();
            showListMenu(mainMenu, (short) 0);
            break;
        case 22:
            openPractice();
            break;
        case 25:
            // The name form opens only once, and commandAction moves on to state 26 when it
            // closes.
            if (nameField == null) {
                showTextInput(GameMidlet.strings[96] + "\n" + MatchScreen.bestScore, MatchScreen.defaultPlayerName, 10);
            }
            break;
        case 26:
            loadMenuAssets();
            if (onlineEnabled) {
                showListMenu(highscoreMenu, (short) 0);
            } else {
                showHighscoreMessage();
            }
            break;
		}
	}

	/**
	 * Draws the current screen. States 16 to 26 get a plain loading screen, and state 24 shows the
	 * sending message instead. Exceptions are swallowed, so a frame drawn while assets are being
	 * swapped is simply left unfinished.
	 */
	public void paint(Graphics g) {
		try {
			switch (screenState) {
			case 0:
				paintBackground(g);
				titleSprite.drawClipped(g, 132 - titleSprite.width >> 1, slideY);
                paintList(g, 66 - (menuWidth >> 1), 100);
				break;
			case 1:
				gameBoard.paint(g);
				break;
			case 2:
			case 3:
				paintPlay(g);
				break;
			case 4:
				paintPractice(g);
				break;
			case 5:
				paintTitle(g);
				break;
			case 6:
				paintTable(g);
				break;
			case 7:
				paintTeamSelect(g);
				break;
			case 9:
				paintCupState(g);
				break;
			case 10:
				paintPairState(g);
				break;
			case 11:
			case 13:
				paintBackground(g);
                paintMenu(g);
				break;
			case 12:
				paintSplash(g);
				break;
			case 14:
				gameBoard.paint(g);
				paintList(g, 66 - (menuWidth >> 1), 88);
				break;
			case 15:
				gameBoard.paint(g);
                paintMenu(g);
                break;
			case 16:
			case 17:
			case 18:
            case 19:
            case 20:
            case 21:
			case 22:
            case 23:
            case 24:
            case 26:
				g.setClip(0, 0, 132, 176);
				g.setColor(0);
                g.fillRect(0, 0, 132, 176);
				drawShadowText(g, screenState == 24 ? GameMidlet.strings[90] : GameMidlet.strings[31], 66, 82, 17);
				break;
			}
        } catch (Exception e) {
		}
	}

	/**
	 * Only raises the flag. updateFrame restarts menu music from it on later frames.
	 */
	public void hideNotify() {
		pauseRequested = true;
	}

	public void showNotify() {}

	public void run() {
		// The same Runnable serves two threads. The first start sets loopRunning and runs the frame
		// loop. Any later start on this object finds loopRunning already true and performs the upload
		// instead, so submitScore relies on the loop already running.
		if (loopRunning) {
			uploadScore();
		} else {
			loopRunning = true;
			while (loopRunning) {
				try {
					// Painting comes before the update, and each frame is stretched to at least 60
					// ms, about 16 frames per second. Slower frames run without sleeping.
					long start = System.currentTimeMillis();
					repaint();
					serviceRepaints();
					updateFrame();
					long elapsed = System.currentTimeMillis() - start;
					if (elapsed < 60L) {
						Thread.sleep(60L - elapsed);
					}
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Java's % keeps the sign of nextInt, so the result lies between -(bound - 1) and bound - 1.
	 */
	public static int randomBelow(int bound) {
		return random.nextInt() % bound;
    }

	/**
	 * Takes the absolute value of the remainder, so the result lies between 0 and bound - 1.
	 */
	public static int randomAbs(int bound) {
		return Math.abs(random.nextInt() % bound);
    }
}
