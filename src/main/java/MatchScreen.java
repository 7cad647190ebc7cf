/*
 * Runs one football match, penalty shootout or training drill on a scrolling pitch. matchStart
 * loads sprites and sizes the field; then update advances a state machine once per tick, keyed by
 * gameState with subState for the steps inside a state, and paint moves the camera and draws the
 * pitch, the Y-sorted sprites and the HUD. Positions are fixed point with 8 fractional bits, so a
 * world pixel is the value shifted right by 8. In a match, players slots 0–10 are side 0 and slots
 * 11–21 are side 1. startSecondHalf swaps the halves and flips every side, so that layout holds
 * all match long. The static tables (names, ratings, groupTable, bracket) carry league and cup
 * data between matches, and loadPlayers consumes the rating tables and sets them to null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MatchScreen {

    /**
     * Host screen that supplies player sprites, key state, text widths, the scorer name lists and
     * the soft-key painting.
     */
    private GameScreen canvas;
    private Ball ball;

    /**
     * Glyph 0 is the dot and glyphs 1–10 are the digits 0–9, as drawText indexes them. loadFont
     * sets it and releaseResources drops it.
     */
    public static SpriteImage[] fontGlyphs;
    private SpriteImage shadowSprite;
    private SpriteImage goalText;
    private SpriteImage kickoffText;
    private SpriteImage homeFlag;
    private SpriteImage awayFlag;
    /**
     * Sprites for the current frame, sorted by posY. paintWorld refills it on every paint, and
     * drawCount is its fill level.
     */
    private AnimatedSprite[] drawList;
    private int drawCount;
    /**
     * Static player count: 22 in a match, and 1, 2 or 11 as set by setupMode in training. Every
     * loop over players is bounded by it.
     */
    public static int playerCount;

    /**
     * Replaced by a new array in startSecondHalf, so references to the old array go stale there.
     */
    public Tank[] players;
    private Tank referee;

    /**
     * The player taking the current restart (kickoff, set piece, throw-in, corner, penalty or free
     * kick) or the current shootout kick.
     */
    public Tank activePlayer;

    /**
     * Indexed by side. It holds the player each side currently drives; the activeTeam entry is fed
     * keys and the other is ticked by AI. Restarts set both entries to null while players are
     * arranged.
     */
    public Tank[] selectedPlayers;

    /**
     * Indexed by side; startPlayerTurn clears both entries.
     */
    public Tank[] lastTouched;

    /**
     * The per-tick player loops in updatePlay and updateTraining skip this player, as well as the
     * selected ones.
     */
    public Tank excludedPlayer;

    /**
     * In play, each side's outfielder nearest the ball, taken from slots 1–10 of that side. Free
     * kicks reuse entry [team] for the taker's partner.
     */
    public Tank[] nearestPlayers;

    /**
     * Each side's rearmost outfielder, from findBackmostPlayer, refreshed every play tick.
     */
    public Tank[] defenders;

    /**
     * The player credited with the last shot. onShotScored reads its name and side, and updatePlay
     * reads its side and pauseTimer to pick the next kickoff.
     */
    public Tank shooter;
    /**
     * The fouling player during state 6, and the player whose card bar paintWorld draws while
     * aimTimer is above 1.
     */
    private Tank focusPlayer;
    /**
     * Ticks before side 0 (A) or side 1 (B) may switch player again. trySwitchPlayer sets 10 and
     * update counts both down by one per tick.
     */
    public int kickCooldownA;
    public int kickCooldownB;

    /**
     * The side fed key input. onShotScored also counts goals by this side as homeScore.
     * startSecondHalf and each shootout kick flip it.
     */
    public int activeTeam;
    public static String[][] playerNames;
    /**
     * These rating tables are indexed [team][slot]. loadPlayers turns them into speed, move step
     * and fireRate, then sets them to null.
     */
    public static short[][] speedRatings;
    public static short[][] kickRatings;
    public static short[][] skillRatings;
    /**
     * The 132x176 view may scroll only up to field size minus screen size on each axis.
     */
    private int maxScrollX;
    private int maxScrollY;
    /**
     * Fixed-point point the view is centred on; paint shifts it right by 8 before use.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Per-call camera step. moveCamera grows it by 256 while the camera lags, up to 2048; restarts
     * set it to 0 so each pan starts slowly.
     */
    public int cameraSpeed;
    /**
     * The camera goal in states whose camera does not follow the ball.
     */
    public int targetCameraX;
    public int targetCameraY;
    public int spareCounter;
    /**
     * update dispatches on this value, and paint picks the camera rule from it.
     */
    public int gameState;
    /**
     * Step counter inside the current gameState, read only by that state's handler.
     */
    private int subState;
    /**
     * Used in several ways. In a match it is the x of the sliding banner. In a shootout it is the
     * per-kick phase 0–3. In target training it is the shots left, and in the chase drill it is a
     * message countdown.
     */
    public int bannerX;
    /**
     * Drives the foul sequence in state 6: 0 means the referee is still walking in, 35 down to 2
     * is the name display, and 1 is the restart phase. paintWorld draws the card bar while it is
     * above 1.
     */
    private int aimTimer;
    /**
     * Keeper reaction value fed to keeper.onHit on every tick of a penalty's flight.
     */
    private int shotPower;
    /**
     * Delay set by passBall. updateSetPiece runs the ball alone while it counts down, and the
     * shootout keeper takes keys during it.
     */
    private int waitTicks;
    /**
     * In a match, the post-goal pause: onShotScored sets 20 and updatePlay counts it down. In a
     * shootout, the kick number, where even values are home kicks and odd values are away kicks.
     */
    public int roundIndex;
    /**
     * Counts of red cards (cards 2) per side, home being activeTeam. The third ends the match 1–0
     * against that side.
     */
    private int homeStrikes;
    private int awayStrikes;
    /**
     * Set true by each restart and by resetAfterPlay, and set false by startFoul.
     */
    public boolean dirty;
    /**
     * Goals for activeTeam's side in a match; the running point total in target training.
     */
    private int homeScore;
    /**
     * Goals against in a match; in target training, the points won by the last shot.
     */
    private int awayScore;
    /**
     * Shootout result per kick, one entry per round: -1 not taken, 0 missed, 1 scored.
     */
    private short[] homeKicks;
    private short[] awayKicks;
    /**
     * 1 in the first half and 2 in the second. The half ends when elapsedTime reaches periodLength
     * * periodIndex, so one value serves both halves.
     */
    private int periodIndex;
    /**
     * When true, the home goal is drawn before the sorted sprites; when false, it is drawn after
     * them.
     */
    public boolean goalInFront;
    /**
     * When true, the ball is drawn last, over every sprite and the away goal. When false, it is
     * sorted into drawList with the players.
     */
    public boolean ballInFront;
    private boolean showScore;
    private boolean showClock;
    /**
     * Advanced once per update. It animates the selection marker (& 3) and blinking marks (& 2, &
     * 8), and updatePassing zeroes it to time the AI kickoff.
     */
    private int tickCounter;
    /**
     * Length of one half in elapsedTime units; updatePlay adds 60 per play tick.
     */
    private int periodLength;
    private int elapsedTime;
    private int timeScale;
    /**
     * Rain layout: each particle uses an even index i. particlePos[i], [i+1] hold x and y,
     * particleState[i] holds the phase and [i+1] the fall speed, and particleLimit[i >> 1] holds
     * the landing y. The update and draw loops cover i from 0 to 36.
     */
    private int[] particlePos;
    private int[] particleState;
    private int[] particleLimit;
    private int particleIndex;
    /**
     * Bottom message, shown for 35 paints after showMessage.
     */
    private String messageText;
    private int messageWidth;
    private short messageTimer;
    public static short[] bracket;
    /**
     * Four rows of seven columns: column 0 is the team id and the other columns are named by the
     * COL_ constants. recordResult re-sorts the rows by points and moves ownSlot with the player's
     * row.
     */
    public static short[][] groupTable;
    /**
     * Row in groupTable or slot in bracket of the player's next opponent; resetRound sets it to -1
     * in mode 0.
     */
    public static int rivalSlot;
    /**
     * Row in groupTable or slot in bracket holding the player's own team.
     */
    public static int ownSlot;
    // 10, 11: penalty shootout; 12: league; 13: cup; 14: training session
    public static int gameMode;
    /**
     * Column indexes into each groupTable row; column 0 holds the team id.
     */
    public static short COL_GAMES = 1;
    public static short COL_WINS = 2;
    public static short COL_DRAWS = 3;
    public static short COL_LOSSES = 4;
    public static short COL_POINTS = 5;
    public static short COL_SELECTED = 6;
    /**
     * The eight cones of dribbling drill 0, stacked up the pitch by setupMode.
     */
    private AnimatedSprite[] cones;
    /**
     * Marker frames drawn beside cones not yet passed; paintWorld alternates between frame 0 and
     * frame 1.
     */
    private SpriteImage[] coneFrames;
    /**
     * -1 in a match, as set by resetRound, otherwise the training drill (0, 1, 2 or 4). Several
     * restart handlers only call resetAfterPlay when it is not -1.
     */
    public int sessionType;
    /**
     * Drill 0: index of the next cone to pass, counting down from 7. After the last cone it keeps
     * falling as an end delay until -25. Drill 4: the pixel y of the target's top edge.
     */
    private int coneIndex;
    /**
     * Drill 0: the side the last cone was passed on (-1 none, 0 or 1). Drill 4: the pixel x of the
     * target's left edge.
     */
    private int targetBaseX;

    /**
     * Best target-training total. A higher total replaces it and triggers a score submission.
     */
    public static int bestScore;
    public static String defaultPlayerName = "Player 1";
    private SpriteImage[] bannerSprites;
    /**
     * Four frames, cycled by tickCounter, drawn over the selected player of activeTeam.
     */
    private SpriteImage[] indicatorSprites;
    /**
     * 64x64 tile built from two 32-pixel tiles by randomPitch and repeated by drawPitchTiles.
     */
    private Image pitchImage;
    private SpriteImage cornerFlag;
    public AnimatedSprite homeGoal;
    public AnimatedSprite awayGoal;
    private SpriteImage goalAreaSprite;
    /**
     * Pixel position of the top goal-area sprite, set in randomPitch.
     */
    private int goalAreaX;
    private int goalAreaY;
    /**
     * Whole scrollable field in pixels. randomPitch makes it the pitch plus a 48-pixel margin on
     * each side.
     */
    public static short fieldWidth;
    public static short fieldHeight;
    public int fieldWidthFixed;
    public int fieldHeightFixed;
    /**
     * Pixel y of the bottom banner row, 14 above the field's bottom edge.
     */
    private int bottomBannerY;
    public int maxSpeed;
    public int bottomBannerFixed;
    /**
     * Top-left corner of the playing area in pixels: 48 after randomPitch and 0 after
     * setScreenSize.
     */
    public static int pitchOriginX;
    public static int pitchOriginY;
    /**
     * Fixed-point copies of the pitch origin, used for bounds checks in updateTraining.
     */
    public int pitchLeft;
    public int pitchTop;
    /**
     * These width fractions come from pitchWidth by shifts, so each is rounded down, for example
     * 320 gives 160, 80, 40, 20 and 10.
     */
    public static int pitchWidth;
    public static int halfWidth;
    public static int quarterWidth;
    public static int eighthWidth;
    public static int sixteenthWidth;
    public static int thirtySecondWidth;
    /**
     * Half plus an eighth of the pitch width.
     */
    public static int spanX;
    public int pitchWidthFixed;
    public static int pitchHeight;
    public static int halfHeight;
    public static int quarterHeight;
    public static int eighthHeight;
    public static int sixteenthHeight;
    public static int thirtySecondHeight;
    public int pitchHeightFixed;
    public int pitchFarCorner;
    /**
     * Pixel centre of the pitch, used to place the ball, goals and training setups.
     */
    public int centerX;
    public int centerY;
    public int centerYFixed;
    /**
     * Field size in 32-pixel cells, as passed to randomPitch.
     */
    private short screenCols;
    private short screenRows;
    private int layoutCellA;
    private int layoutCellB;
    /**
     * Twelve pitch rectangles of {x, y, width, height} in pixels, built by buildZones.
     */
    public static int[][] zoneBounds;
    /**
     * When true, resetRound allocates no particle arrays and update and paint skip rain entirely.
     */
    public static boolean particlesDisabled;
    /**
     * Paints left for the sliding goal banner; onShotScored sets 35.
     */
    private int bannerTimer;

    /**
     * Only forwards to matchStart, which does all the setup.
     */
    public MatchScreen(GameScreen canvas, int homeFlagIndex, int awayFlagIndex, int homeTeam, int awayTeam, int mode,
            int session) {
        matchStart(canvas, homeFlagIndex, awayFlagIndex, homeTeam, awayTeam, mode, session);
    }

    /**
     * The order matters: randomPitch must run first because it sets centerX and centerY for
     * loadBall and the pitch fractions for setupMode. The ball must exist before loadPlayers,
     * since every player is built with it. Mode 14 skips loadPlayers because setupMode builds its
     * own players.
     */
    private void matchStart(GameScreen canvas, int homeFlagIndex, int awayFlagIndex, int homeTeam, int awayTeam,
            int mode, int sessionArg) {
        this.canvas = canvas;
        // Sprites below load while res.bin is open. resetRound closes it, or in training the line
        // after setupMode.
        GameScreen.openResource("/res.bin");
        // A 13x16 cell grid gives a 416x512-pixel field, a 320x416 pitch and a pitch centre of
        // (208, 256).
        randomPitch(13, 16);
        loadBall();
        if (mode != 14) {
            loadPlayers(homeFlagIndex, awayFlagIndex, homeTeam, awayTeam);
        }
        loadFont();
        bannerSprites = new SpriteImage("ban.png").split(128, 16);
        // With the 512-pixel field, the bottom banner sits at y 498.
        bottomBannerY = MatchScreen.fieldHeight - 14;
        maxSpeed = 4608;
        bottomBannerFixed = bottomBannerY << 8;
        shadowSprite = new SpriteImage("ps.png");
        indicatorSprites = new SpriteImage("ind.png").split(15, 10);
        cornerFlag = new SpriteImage("cf.png");
        goalAreaSprite = new SpriteImage("g1a.png");
        goalText = new SpriteImage("text_goal.png");
        kickoffText = new SpriteImage("text_kickoff.png");
        // One half lasts roundCount * 30000 elapsedTime units; at 60 units per tick, roundCount 1
        // gives 500 ticks per half.
        periodLength = GameScreen.roundCount * 30000;
        // For the 416x512 field these limits are 284 and 336.
        maxScrollX = MatchScreen.fieldWidth - 132;
        maxScrollY = MatchScreen.fieldHeight - 176;
        // The clock shows timeScale * elapsedTime / 1000 seconds, so a half always reads 45
        // minutes. For roundCount 1, timeScale is 90, and 30000 units give 2700 seconds. For
        // roundCount 2, timeScale is 45.
        timeScale = 2700000 / periodLength;
        lastTouched = new Tank[2];
        nearestPlayers = new Tank[2];
        selectedPlayers = new Tank[2];
        defenders = new Tank[2];
        // Set after loading and before setupMode or resetRound, both of which branch on it.
        gameMode = mode;
        if (gameMode == 14) {
            setupMode(sessionArg);
            GameScreen.closeResource(true);
        } else {
            resetRound();
        }
        // Drops any pause request made during loading, so the first update does not open the
        // options menu.
        GameScreen.pauseRequested = false;
    }

    private void loadBall() {
        // Placed at the pitch centre in pixels. This needs randomPitch to have set centerX and
        // centerY.
        ball = new Ball(this,
                new SpriteImage("ball.png").split(6, 6),
                new SpriteImage("bs.png"),
                centerX, centerY);
    }

    /**
     * Builds both squads and the referee from the static rating tables. Afterwards those tables
     * are null, so this can run only once per fill of the tables.
     */
    private void loadPlayers(int homeFlagIndex, int awayFlagIndex, int homeTeam, int awayTeam) {
        homeFlag = new SpriteImage("flags.png", 17, 12, homeFlagIndex);
        awayFlag = new SpriteImage("flags.png", 17, 12, awayFlagIndex);

        playerCount = 22;
        SpriteImage[] homeSprites = this.canvas.buildSprites(homeFlagIndex, homeTeam);
        SpriteImage[] awaySprites = this.canvas.buildSprites(awayFlagIndex, awayTeam);
        // Cleared once both teams' sprites are built from it.
        this.canvas.pieceImageBytes = null;
        players = new Tank[playerCount];
        // One slot per player plus the referee and the ball.
        drawList = new AnimatedSprite[playerCount + 2];
        SpriteImage[] refereeSprites = new SpriteImage("ref.png").split(9, 16);
        // Home slot i and away slot i + 11 share a formation slot number. A rating becomes speed
        // 350 + 20 * r, move step 450 + 10 * r and fireRate 21 - 2 * r, so a skill of 3 gives
        // fireRate 15.
        for (int slot = 0; slot < 11; ++slot) {
            players[slot] = new Tank(this, homeSprites, ball, slot, 0, playerNames[0][slot]);
            players[slot].setSpeed(350 + speedRatings[0][slot] * 20);
            players[slot].setMoveStep(450 + kickRatings[0][slot] * 10);
            players[slot].fireRate = 21 - (skillRatings[0][slot] << 1);
            players[slot + 11] = new Tank(this, awaySprites, ball, slot, 1, playerNames[1][slot]);
            players[slot + 11].setSpeed(350 + speedRatings[1][slot] * 20);
            players[slot + 11].setMoveStep(450 + kickRatings[1][slot] * 10);
            players[slot + 11].fireRate = 21 - (skillRatings[1][slot] << 1);
        }

        // Later use of these tables, such as swapStats, needs them to be filled again first.
        GameScreen.teamData = null;
        playerNames = null;
        speedRatings = null;
        kickRatings = null;
        skillRatings = null;
        // The referee is a separate Tank with the ref sprites, slot 11 of side 0, and no name.
        // It is never part of players.
        referee = new Tank(this, refereeSprites, ball, 11, 0, null);
        referee.setSpeed(800);
    }

    /**
     * Starts a match or a shootout mode after all loading is done; closing res.bin here ends the
     * loading window opened in matchStart.
     */
    private void resetRound() {
        GameScreen.closeResource(true);
        showScore = true;
        sessionType = -1;
        // The clock stays hidden in shootout modes 10 and 11.
        if (gameMode != 10 && gameMode != 11) {
            showClock = true;
        }

        if (!particlesDisabled) {
            particlePos = new int[40];
            particleState = new int[40];
            particleLimit = new int[20];

            // The while(true) form used throughout is a count-down loop. It tests the old value,
            // so the body runs for i = 39 down to 0 and stops after 0.
            int i = 40;

            while (true) {
                int remaining = i;
                i = i - 1;
                if (remaining == 0) {
                    break;
                }

                particlePos[i] = 0;
                // State -1 marks a free rain slot that updateParticles may spawn into.
                particleState[i] = -1;
            }
        }

        periodIndex = 1;
        GameScreen.lastKey = 0;
        activeTeam = 0;
        // Mode 0 is a single match with no rival row. League and cup matches start the same way,
        // and mode 10 goes straight to a shootout. Mode 11 is reached only from recordResult,
        // which starts its own shootout.
        if (gameMode == 0) {
            rivalSlot = -1;
            startKickoff();
        } else if (gameMode == 12 || gameMode == 13) {
            startKickoff();
        } else if (gameMode == 10) {
            startShootout(10);
        }

    }

    /**
     * Resets the league table for a new group. It puts the player's team in row 0 and picks the
     * first rival row by offsetting randomAbs(3) past row 0.
     */
    public static void initStatsTable() {
        groupTable = new short[4][7];
        ownSlot = 0;
        rivalSlot = 1 + GameScreen.randomAbs(3);
        int slot = groupTable.length;

        while (true) {
            int i = slot;
            slot = i - 1;
            if (i == 0) {
                break;
            }

            // The bound is groupTable.length, the row count 4, so this clears columns 2, 1 and 0.
            // The table was just allocated, so every cell is already zero.
            for (int col = groupTable.length - 1; col-- != 0; groupTable[slot][col] = 0) {
                ;
            }

            // COL_SELECTED marks rows the player owns or has already met; recordResult sets it for
            // each rival played.
            groupTable[slot][COL_SELECTED] = 0;
        }

        groupTable[0][COL_SELECTED] = 1;
    }

    /**
     * Needs groupTable from a finished league, because it reads the final ownSlot row and then
     * sets the table to null.
     */
    public static void drawBracket() {
        // bracket is a seven-slot cup bracket of team ids. Slots 0 v 1 and 2 v 3 meet first,
        // their winners go to 4 and 5, and the winner of 4 v 5 goes to 6. Slot 0 holds the
        // player's team, and -1 marks a slot not yet decided.
        bracket = new short[7];
        ownSlot = 0;
        rivalSlot = 1;
        for (int i = bracket.length; i-- != 0; bracket[i] = -1) {
            ;
        }

        // The pool starts as team ids 0–23 in order, so pool[i] == i until the first removal.
        short[] pool = new short[24];
        short fill = 24;

        while (true) {
            short remaining = fill;
            fill = (short) (remaining - 1);
            if (remaining == 0) {
                break;
            }
            pool[fill] = fill;
        }

        int poolSize = 24;
        int teamCount = 4;

        // Each group team is removed where it now stands, since earlier removals shift the pool.
        for (int team = teamCount; team-- != 0; --poolSize) {
            int index = 0;
            // The search assumes the id is still in the pool. Its position depends on earlier
            // removals, so a fixed index would point at the wrong team.
            while (pool[index] != groupTable[team][0]) {
                ++index;
            }
            removeAt(pool, index);
        }

        bracket[0] = groupTable[ownSlot][0];
        groupTable = null;

        // The condition slot-- != 1 tests 4, 3, 2, so slots 3, 2 and 1 are filled. The pool has 20
        // teams left after the four group teams are removed, and each pick comes from the first
        // poolSize entries.
        for (int slot = teamCount; slot-- != 1; --poolSize) {
            int pick = GameScreen.randomAbs(poolSize);
            bracket[slot] = pool[pick];
            removeAt(pool, pick);
        }

    }

    /**
     * Fills column 0 of groupTable rows 1–3 with three random teams other than ownTeam. It needs
     * groupTable allocated by initStatsTable first.
     */
    public static void drawGroup(int ownTeam) {
        short[] pool = new short[24];

        short fill = 24;
        while (true) {
            short remaining = fill;
            fill = (short) (remaining - 1);
            if (remaining == 0) {
                break;
            }
            pool[fill] = fill;
        }

        int poolSize = 24;

        groupTable[0][0] = (short) ownTeam;
        // Removing at index ownTeam works only because the pool is still in order, so
        // pool[ownTeam] == ownTeam.
        removeAt(pool, ownTeam);
        --poolSize;
        int teamCount = 4;

        for (int slot = teamCount; slot-- != 1; --poolSize) {
            int pick = GameScreen.randomAbs(poolSize);
            groupTable[slot][0] = pool[pick];
            removeAt(pool, pick);
        }

    }

    /**
     * Shifts everything after index left by one. The last element is left as it was, so callers
     * shrink poolSize and never pick from the stale tail. For example, removing index 5 from 0..23
     * leaves 0..4, 6..23, 23.
     */
    private static void removeAt(short[] list, int index) {
        System.arraycopy(list, index + 1, list, index, list.length - (index + 1));
    }

    public static void loadFont() {
        fontGlyphs = new SpriteImage("font.png").split(8, 7);
    }

    /**
     * Draws only digits and '.', while any other character is skipped without moving x. '1'
     * advances 4 pixels, other digits 7 and the dot 3, so "12.05" takes 4 + 7 + 3 + 7 + 7 = 28
     * pixels. A digit c uses glyph c - 47, so '0' (48) is glyph 1.
     */
    public static void drawText(Graphics g, String s, int x, int y) {
        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            char c = chars[i];
            if (c > 47 && c < 58) {
                fontGlyphs[c - 47].drawClipped(g, x, y);
                x += c != 49 ? 7 : 4;
            } else if (c == 46) {
                fontGlyphs[0].drawClipped(g, x, y);
                x += 3;
            }
        }

    }

    /**
     * States 1, 2, 3, 7, 10, 11 and 14 move the camera inside their own update handlers, so paint
     * leaves it alone there. State 4 chases the ball on both axes. States 5, 6, 8 and 9 pan to
     * targetCamera. Any other state, open play included, follows the ball only in the direction it
     * travels.
     */
    public void paint(Graphics g) {
        switch (gameState) {
            case 3:
            case 7:
            case 10:
            case 1:
            case 11:
            case 2:
            case 14:
                break;
            case 4:
                moveCamera(ball.posX, ball.posY, cameraSpeed, true);
                break;
            case 5:
            case 6:
            case 8:
            case 9:
                moveCamera(targetCameraX, targetCameraY, cameraSpeed, true);
                break;
            default:
                moveCamera(ball.posX, ball.posY, cameraSpeed, false);
        }
        paintWorld(g, cameraX >> 8, cameraY >> 8);
    }

    /**
     * Draws in layers: tiles, lines, then player shadows and markers while the visible players are
     * collected. After that come the target rings, the ball sprite from drawSprite, the banners
     * and flags, the top goal parts and the referee or cones. Then the sorted sprites, the away
     * goal, the late home goal, the card bar, rain, banners, the message and the HUD.
     */
    private void paintWorld(Graphics g, int focusX, int focusY) {
        // The 132x176 view is centred on the focus, using half-screen offsets of 66 and 88, then
        // clamped to the field. A focus of (208, 256) gives a scroll of (142, 168).
        int scrollX = focusX - 66;
        int scrollY = focusY - 88;
        if (scrollX > maxScrollX) {
            scrollX = maxScrollX;
        } else if (scrollX < 0) {
            scrollX = 0;
        }

        if (scrollY > maxScrollY) {
            scrollY = maxScrollY;
        } else if (scrollY < 0) {
            scrollY = 0;
        }

        // Offsets are negated scroll values, so a world pixel p is drawn at p + offset and
        // -offsetY is the current scrollY.
        int offsetX = -scrollX;
        int offsetY = -scrollY;
        // The tiles take the positive scroll, while every other drawing takes the offset.
        drawPitchTiles(g, -offsetX, -offsetY);
        drawPitchLines(g, offsetX, offsetY, true);
        drawCount = 0;
        int index = playerCount;

        while (true) {
            int remaining = index;
            index = index - 1;
            if (remaining == 0) {
                break;
            }

            Tank player = players[index];
            // Off-screen and destroyed players get no marker and no drawList slot, so drawList
            // holds only visible ones.
            if (!player.isOffScreen(-offsetX, -offsetY) && !player.destroyed) {
                drawPlayerMarker(g, offsetX, offsetY, player);
                addToDrawList(player);
            }
        }

        if (sessionType == 4) {
            drawTargetRings(g, offsetX, offsetY);
        }

        ball.drawSprite(g, offsetX, offsetY);
        drawPitchEdges(g, offsetX, offsetY);
        // The top goal and the goal-area sprite matter only while the view reaches above the
        // pitch's top line.
        if (-offsetY < pitchOriginY) {
            if (goalInFront) {
                homeGoal.draw(g, offsetX, offsetY);
            }

            goalAreaSprite.drawClipped(g, offsetX + goalAreaX, offsetY + goalAreaY);
        }

        // The referee appears only during the foul sequence of state 6.
        if (gameState == 6) {
            g.setClip(0, 0, 132, 176);
            drawPlayerMarker(g, offsetX, offsetY, referee);
            addToDrawList(referee);
        } else if (sessionType == 0) {
            // Drill 0 marks the cones not yet passed, indexes coneIndex down to 0. The frame
            // alternates per cone and starts from targetBaseX, or 0 before any pass. Once
            // coneIndex is negative nothing is drawn here.
            int side = targetBaseX != -1 ? targetBaseX : 0;

            int cone = coneIndex + 1;
            while (true) {
                int remaining = cone;
                cone = cone - 1;
                if (remaining <= 0) {
                    break;
                }

                coneFrames[side].drawClipped(g, offsetX + (cones[cone].posX >> 8),
                        offsetY + (cones[cone].posY >> 8) + 5);
                side ^= 1;
            }

            // All cones join the sorted list, passed or not.
            index = cones.length;
            while (true) {
                int remaining = index;
                index = index - 1;
                if (remaining == 0) {
                    break;
                }

                addToDrawList(cones[index]);
            }
        }

        // Both branches draw drawList from its end, so the smallest posY is painted first and
        // sprites lower on the pitch overlap those above them.
        if (!ballInFront) {
            addToDrawList(ball);
            index = drawCount;

            while (true) {
                int remaining = index;
                index = index - 1;
                if (remaining == 0) {
                    break;
                }

                drawList[index].draw(g, offsetX, offsetY);
            }

            // The away goal is drawn only when the view is near the pitch bottom. With a 416-pixel
            // pitch that means a scroll beyond 48 + 416 - 176 - frameHeight.
            if (-offsetY > pitchOriginY + pitchHeight - 176 - awayGoal.frameHeight) {
                awayGoal.draw(g, offsetX, offsetY);
            }
        } else {
            index = drawCount;

            while (true) {
                int remaining = index;
                index = index - 1;
                if (remaining == 0) {
                    break;
                }

                drawList[index].draw(g, offsetX, offsetY);
            }

            if (-offsetY > pitchOriginY + pitchHeight - 176 - awayGoal.frameHeight) {
                awayGoal.draw(g, offsetX, offsetY);
            }

            ball.draw(g, offsetX, offsetY);
        }

        if (!goalInFront && -offsetY < pitchOriginY) {
            homeGoal.draw(g, offsetX, offsetY);
        }

        // Draws a small card mark above the fouler's head while the name shows; its colour depends
        // on whether cards is 1.
        if (aimTimer > 1) {
            g.setClip(0, 0, 132, 176);
            // Shadow
            g.setColor(0);
            // The dark rectangle is one pixel larger on each side than the coloured one drawn over
            // it.
            g.fillRect(offsetX + (focusPlayer.posX - 2 >> 8) - 1,
                    offsetY
                            + (focusPlayer.posY - focusPlayer.fixedHeight >> 8)
                            - 9,
                    6, 8);
            // Bar
            g.setColor(focusPlayer.cards == 1 ? 16776960 : 16711680);
            g.fillRect(offsetX + (focusPlayer.posX - 2 >> 8),
                    offsetY
                            + (focusPlayer.posY - focusPlayer.fixedHeight >> 8)
                            - 8,
                    4, 6);
        }

        // Rain is skipped in training, where resetRound never ran to allocate its arrays.
        if (!particlesDisabled && gameMode != 14) {
            drawParticles(g);
        }

        g.setClip(0, 0, 132, 176);
        // The goal banner slides in 12 pixels per paint from -width and stops centred. Since >>
        // binds looser than -, the stop x is (132 - width) >> 1, so a width of 80 stops at 26.
        if (bannerTimer > 0) {
            bannerTimer--;
            if (bannerX < 132 - goalText.width >> 1) {
                bannerX += 12;
            }

            if (bannerX > 132 - goalText.width >> 1) {
                bannerX = 132 - goalText.width >> 1;
            }

            goalText.drawAt(g, bannerX, 176 - goalText.height >> 1);
        } else if (gameState == 4) {
            if (bannerX < 132 - kickoffText.width >> 1) {
                bannerX += 9;
            }

            if (bannerX > 132 - kickoffText.width >> 1) {
                bannerX = 132 - kickoffText.width >> 1;
            }

            kickoffText.drawAt(g, bannerX, 176 - kickoffText.height >> 1);
        }

        // The timer counts paints, so the message lasts 35 frames. messageX is already centred,
        // and anchor 20 is the MIDP TOP|LEFT.
        if (messageTimer > 0) {
            messageTimer--;
            g.setClip(0, 0, 132, 176);
            int messageX = 132 - messageWidth >> 1;
            GameScreen.drawShadowText(g, messageText, messageX, 161, 20);
        }

        if (showScore) {
            homeFlag.drawClippedCopy(g, 2, 2);
            awayFlag.drawClippedCopy(g, 33, 2);
            drawText(g, String.valueOf(homeScore), 21, 5);
            drawText(g, String.valueOf(awayScore), 52, 5);
        }

        // Minutes and seconds are joined with a dot, padding seconds below 10. With timeScale 90
        // and elapsedTime 15000, seconds is 1350 and the clock reads "22.30", while 307 seconds
        // would read "5.07".
        if (showClock) {
            int seconds = timeScale * elapsedTime / 1000;
            int minutes = seconds / 60;
            seconds = seconds % 60;
            drawText(g, minutes + (seconds < 10 ? ".0" : ".") + seconds, 97, 5);
        }

        // Restarts set ball.stunTimer to -20 to hide the two bars.
        if (ball.stunTimer > -20) {
            drawPowerBars(g);
        }

        // The training HUD and the shootout board replace nothing else; they are drawn over the
        // scoreboard area.
        if (gameState == 14) {
            drawModeHud(g);
        } else if (gameState == 10 || gameState == 11) {
            drawShootoutBoard(g);
        }

        if (GameScreen.screenState == 1) {
            canvas.paintSoftKeys(g, false, true);
        }

    }

    /**
     * Draws the shadow under a player and, for activeTeam's selected player, a four-frame marker
     * above it. Nothing is drawn while deathTimer is positive.
     */
    private void drawPlayerMarker(Graphics g, int offsetX, int offsetY, Tank player) {
        if (player.deathTimer > 0) {
            return;
        }

        int screenX = (player.posX >> 8) + offsetX;
        int screenY = (player.posY >> 8) + offsetY;
        if (activeTeam == player.side && selectedPlayers[player.side] == player) {
            indicatorSprites[tickCounter & 3].drawClipped(g, screenX
                    - (indicatorSprites[0].width >> 1)
                    - 1, screenY - 5);
        }

        shadowSprite.drawClipped(g, screenX - (shadowSprite.width >> 1) - 1, screenY - 4);
    }

    /**
     * Draws two gauges, one vertical on the left edge and one horizontal at the bottom. Each has a
     * 4-pixel mark at track offset 21 + 2 * count, so a count of 0 sits centred. Counts from -10
     * to 10 keep the mark inside the 44-pixel track: 21 + 20 + 4 = 45, the track's last pixel.
     */
    private void drawPowerBars(Graphics g) {
        g.setClip(0, 0, 132, 176);
        int x = 0;
        int y = 126 - 0;
        // Shadow, Bar, Mark
        g.setColor(0);
        g.fillRect(x + 2, y, 4, 46);
        g.setColor(16777215);
        g.fillRect(x + 3, y + 1, 2, 44);
        g.setColor(16711680);
        g.fillRect(x + 3, y + 21 + (ball.hitCount << 1), 2, 4);
        x = 43;
        y = 170 - 0;
        // Shadow, Bar, Mark
        g.setColor(0);
        g.fillRect(x, y, 46, 4);
        g.setColor(16777215);
        g.fillRect(x + 1, y + 1, 44, 2);
        g.setColor(16711680);
        g.fillRect(x + 21 + (ball.bounceCount << 1), y + 1, 4, 2);
    }

    /**
     * Called once per tick with the current key bits. The cooldowns tick even when the tick is
     * spent opening the pause menu.
     */
    public void update(int gameKeys) {
        if (kickCooldownA > 0) {
            kickCooldownA--;
        }

        if (kickCooldownB > 0) {
            kickCooldownB--;
        }

        if (GameScreen.pauseRequested) {
            GameScreen.pauseRequested = false;
            canvas.buildOptionsMenu();
            return;
        }

        // Folds a bit-2 or bit-4 key held with bit 8 or bit 16 into one code: 32, 64, 128 or 256.
        // After the first fold gameKeys no longer has bit 4, so the first matching pair wins.
        if (MainCanvas.paused) {
            if ((gameKeys & 2) != 0 && (gameKeys & 8) != 0) {
                gameKeys = 32;
            } else if ((gameKeys & 2) != 0 && (gameKeys & 16) != 0) {
                gameKeys = 64;
            }

            if ((gameKeys & 4) != 0 && (gameKeys & 8) != 0) {
                gameKeys = 128;
            } else if ((gameKeys & 4) != 0 && (gameKeys & 16) != 0) {
                gameKeys = 256;
            }
        }

        if (!particlesDisabled && gameMode != 14) {
            updateParticles();
        }

        // Each state has one handler. Key presses reach only the active one, and state 6 shares
        // the open-play handler.
        switch (gameState) {
            case 0:
            case 6:
                updatePlay(gameKeys);
                break;
            case 1:
                updateSetPiece(gameKeys);
                break;
            case 2:
                updateThrowIn(gameKeys);
                break;
            case 3:
                updateCorner(gameKeys);
                break;
            case 4:
                updatePassing(gameKeys);
                break;
            case 5:
                updateKickoffSetup(gameKeys);
                break;
            case 7:
                updateFreeKick(gameKeys);
                break;
            case 8:
                // The keeper passed in is slot 0 of the side not taking the penalty.
                updateKickAim(gameKeys,
                        players[0 + (activePlayer.side ^ 1) * 11]);
                break;
            case 9:
                updateHalfTime(gameKeys);
                break;
            case 10:
            case 11:
                updateShootout(gameKeys);
                break;
            case 14:
                updateTraining(gameKeys);
                break;
            default:
                break;
        }

        ++tickCounter;
    }

    /**
     * Builds a training drill in place of a match: gameState 14, no score or clock, and only the
     * players the drill needs. Drill 0 also stacks eight cones, drill 1 uses two players on
     * opposite sides, drill 2 uses eleven and drill 4 one kicker. It then hands placement to
     * resetAfterPlay.
     */
    private void setupMode(int session) {
        gameState = 14;
        sessionType = session;
        showScore = false;
        showClock = false;
        int coneCount = 0;
        int startX = 0;
        int startY = 0;
        if (session == 0) {
            coneCount = 8;
            playerCount = 1;
            startX = centerX;
            // With the 416-pixel pitch, the start is 256 + 104 + 26 = 386 pixels down.
            startY = centerY + quarterHeight + sixteenthHeight;
            int coneY = startY << 8;
            SpriteImage coneImage = new SpriteImage("cone.png");
            cones = new AnimatedSprite[coneCount];

            int i = cones.length;
            while (true) {
                int remaining = i;
                i = i - 1;
                if (remaining == 0) {
                    break;
                }

                // 7680 is 30 << 8, and the subtraction runs before each cone is placed. cones[7]
                // is therefore 30 pixels above the start and cones[0] is 240 above it, all on the
                // ball's x.
                coneY -= 7680;
                cones[i] = new AnimatedSprite(new SpriteImage[] { coneImage });
                cones[i].posX = ball.posX;
                cones[i].posY = coneY;
            }

            coneFrames = new SpriteImage("tuta.png").split(10, 9);
        } else if (session == 2) {
            playerCount = 11;
            startX = centerX;
            startY = centerY;
        } else if (session == 4) {
            playerCount = 1;
            startX = centerX;
            startY = centerY + quarterHeight;
            // In drill 4, bannerX counts shots left and homeScore counts points.
            bannerX = 4;
            homeScore = 0;
        } else if (session == 1) {
            playerCount = 2;
            startX = centerX + GameScreen.randomAbs(quarterWidth);
            startY = pitchOriginY + thirtySecondHeight;
        }

        ball.startX = startX << 8;
        ball.startY = startY << 8;
        SpriteImage[] playerSprites = this.canvas.buildSprites(23, 0);
        this.canvas.pieceImageBytes = null;
        players = new Tank[playerCount];
        int index = playerCount;

        while (true) {
            int remaining = index;
            index = index - 1;
            if (remaining == 0) {
                break;
            }

            // In drill 1, index 0 plays side 0 and index 1 plays side 1; in other drills all are
            // side 0.
            players[index] = new Tank(this, playerSprites, ball, index, session == 1 ? index & 1 : 0, null);
            players[index].setSpeed(512);
            players[index].setMoveStep(512);
            players[index].fireRate = 10;
            players[index].reset();
        }

        // Room for the players, the cones and the ball. The referee is never added in training.
        drawList = new AnimatedSprite[playerCount + coneCount + 1];
        resetAfterPlay();
    }

    /**
     * Puts a training drill back at its start after a reset, a goal or leaving the pitch.
     * ball.reset runs first, and the placements below read ball.posX and posY or ball.startX and
     * startY.
     */
    public void resetAfterPlay() {
        ball.reset();
        dirty = true;
        if (sessionType == 0) {
            selectedPlayers[0] = players[0];
            Tank runner = selectedPlayers[0];
            runner.kind = 1;
            runner.lastX = runner.posX = ball.startX;
            // The runner stands one player height below the start point and faces the ball.
            runner.lastY = runner.posY = ball.startY + runner.fixedHeight;
            runner.faceToward(ball.posX, ball.posY);
            cameraX = runner.posX;
            cameraY = runner.posY;
            targetBaseX = -1;
            // 7 points at the cone nearest the start. targetBaseX -1 lets the first cone be passed
            // on either side.
            coneIndex = 7;
        } else if (sessionType == 1) {
            selectedPlayers[0] = players[0];
            Tank runner = selectedPlayers[0];
            runner.lastX = runner.posX = ball.posX;
            // The runner starts a quarter pitch below the ball, and the chaser starts on the ball
            // but is slower, 400 against 575. subState 20 shows the opening hint for 20 paints.
            runner.lastY = runner.posY = ball.posY + (quarterHeight << 8);
            runner.kind = 1;
            runner.setSpeed(575);
            runner.faceToward(ball.posX, ball.posY);
            selectedPlayers[1] = players[1];
            Tank chaser = selectedPlayers[1];
            chaser.posX = ball.posX;
            chaser.posY = ball.posY;
            chaser.setSpeed(400);
            subState = 20;
            bannerX = 0;
            cameraX = runner.posX;
            cameraY = runner.posY;
        } else if (sessionType == 2) {
            int index = playerCount;

            while (true) {
                int remaining = index;
                index = index - 1;
                if (remaining == 0) {
                    break;
                }

                // Each player returns to its centreX and centreY spot before the nearest one is
                // moved onto the ball.
                players[index].posX = players[index].centerX;
                players[index].posY = players[index].centerY;
            }

            // This searches slots 1–10 only, so slot 0 is never the one moved to the ball.
            Tank nearest = findNearestPlayer(ball.posX, ball.posY, 0, null);
            nearest.posX = ball.posX;
            nearest.posY = ball.posY + players[0].fixedHeight;
            nearest.faceToward(ball.posX, ball.posY);
            activePlayer = null;
            selectedPlayers[0] = null;
            selectedPlayers[1] = null;
            excludedPlayer = null;
            cameraX = ball.posX;
            cameraY = ball.posY;
        } else if (sessionType == 4) {
            selectedPlayers[0] = players[0];
            Tank kicker = selectedPlayers[0];
            // Drill 4 gets a new random target each shot. It is quarterWidth across, with its left
            // edge near centerX - eighthWidth and its top above the centre, and the camera aims at
            // its middle, the edge plus eighthWidth.
            targetBaseX = centerX - eighthWidth
                    + GameScreen.randomBelow(quarterWidth);
            coneIndex = centerY - eighthWidth
                    - GameScreen.randomAbs(eighthHeight + sixteenthHeight);
            // targetX 0 hides the impact mark until the next landing.
            ball.targetX = 0;
            ball.hitX = 0;
            // -1 waits for any key before the shot starts.
            subState = -1;
            kicker.kind = 1;
            kicker.lastX = kicker.posX = ball.startX;
            kicker.posY = ball.startY + 1;
            cameraX = targetCameraX = targetBaseX + eighthWidth << 8;
            cameraY = targetCameraY = coneIndex + eighthWidth << 8;
        }

        GameScreen.lastKey = 0;
    }

    /**
     * Drill 0 shows the cones left (coneIndex + 1) or, once all are passed, message 97. Drill 4
     * shows shots left, total points and a hint by subState; after a scored shot the hint carries
     * awayScore, the points just won. Drill 1 shows one of three timed messages.
     */
    private void drawModeHud(Graphics g) {
        if (sessionType == 0) {
            if (coneIndex < 0) {
                g.setClip(0, 0, 132, 176);
                GameScreen.drawShadowText(g, GameMidlet.strings[97], 66, 161, 17);
            } else {
                cones[0].frames[0].drawClipped(g, 106, 3);
                drawText(g, String.valueOf(coneIndex + 1), 117, 5);
            }
        } else if (sessionType == 4) {
            ball.frames[0].drawClipped(g, 112, 6);
            drawText(g, String.valueOf(bannerX), 120, 5);
            drawText(g, String.valueOf(homeScore), 5, 5);
            String hint = null;
            if (subState == -1) {
                hint = GameMidlet.strings[29];
            } else if (subState == 3) {
                hint = GameMidlet.strings[98] + awayScore;
            } else if (subState == 4) {
                hint = GameMidlet.strings[99];
            }

            if (hint != null) {
                g.setClip(0, 0, 132, 176);
                GameScreen.drawShadowText(g, hint, 66, 161, 17);
            }
        } else if (sessionType == 1) {
            g.setClip(0, 0, 132, 176);
            // In drill 1, a bannerX from 16 to 30 counts down under message 97, and on reaching 15
            // updateTraining ends the drill. A value from 1 to 15 shows message 100 while counting
            // down to 0. Otherwise the opening hint runs while subState counts down from 20.
            if (bannerX != 0 && bannerX <= 15) {
                GameScreen.drawShadowText(g, GameMidlet.strings[100], 66, 161, 17);
                if (bannerX > 0) {
                    --bannerX;
                }
            } else if (bannerX != 0 && bannerX <= 30) {
                GameScreen.drawShadowText(g, GameMidlet.strings[97], 66, 161, 17);
                --bannerX;
            } else if (subState > 0) {
                --subState;
                GameScreen.drawShadowText(g, GameMidlet.strings[86], 66, 161, 17);
            }
        }
    }

    /**
     * Four nested discs: diameter quarterWidth worth 1, three-sixteenths worth 3, an eighth worth
     * 5 and a sixteenth worth 10. Each is inset so all share the centre, edge plus eighthWidth.
     * For a 320 pitch the radii are 40, 30, 20 and 10, matching the radii tested in
     * updateTraining.
     */
    private void drawTargetRings(Graphics g, int offsetX, int offsetY) {
        g.setClip(0, 0, 132, 176);
        int x = offsetX + targetBaseX;
        int y = offsetY + coneIndex;
        g.setColor(16711680);
        g.fillArc(x, y, quarterWidth, quarterWidth, 0, 360);
        g.setColor(16776960);
        g.fillArc(x + thirtySecondWidth, y + thirtySecondWidth,
                eighthWidth + sixteenthWidth, eighthWidth + sixteenthWidth, 0,
                360);
        g.setColor(16711935);
        g.fillArc(x + sixteenthWidth, y + sixteenthWidth, eighthWidth,
                eighthWidth, 0, 360);
        g.setColor(255);
        g.fillArc(x + sixteenthWidth + thirtySecondWidth, y
                + sixteenthWidth + thirtySecondWidth, sixteenthWidth,
                sixteenthWidth, 0, 360);
        int labelX = x + 2;
        int labelY = y + eighthWidth - 3;
        drawText(g, "1", labelX, labelY);
        drawText(g, "3", labelX + thirtySecondWidth, labelY);
        drawText(g, "5", labelX + sixteenthWidth, labelY);
        drawText(g, "10", labelX + sixteenthWidth + thirtySecondWidth + 3, labelY);
        // The impact mark blinks by switching colour every 2 ticks of tickCounter.
        if (ball.targetX != 0) {
            g.setClip(0, 0, 132, 176);
            g.setColor((tickCounter & 2) == 0 ? 16777215 : 0);
            g.fillRect(offsetX + ball.targetX - 2, offsetY + ball.hitX - 2, 4, 4);
        }

    }

    /**
     * Compares squared distances, so no square root is needed and the boundary counts as inside.
     * An offset of (6, 8) with radius 10 gives 100 <= 100, which is inside.
     */
    private boolean inCircle(int px, int py, int cx, int cy, int radius) {
        return (px - cx) * (px - cx) + (py - cy) * (py - cy) <= radius * radius;
    }

    /**
     * The labelled block lets drills 0 and 2 skip the drill-1 code by breaking out. Control then
     * falls to ball.update, the camera and the cone check, which run for every drill unless a
     * branch returns.
     */
    private void updateTraining(int gameKeys) {
        playersUpdated: {
            if (sessionType == 4) {
                if (subState == -1) {
                    // Any key starts a shot: the camera heads for the ball and the kicker is
                    // turned once before aiming begins.
                    if (gameKeys != 0) {
                        targetCameraX = ball.posX;
                        targetCameraY = ball.posY;
                        GameScreen.clearKeys();
                        selectedPlayers[0].tryTurn(2, 1, 0);
                        subState = 0;
                    }
                } else if (subState == 0) {
                    moveCamera(targetCameraX, targetCameraY, cameraSpeed, true);
                    // The kick can start only after the camera has fully reached the ball;
                    // cooldown 1000 is set on the ball as the kick goes.
                    if (cameraX == targetCameraX && cameraY == targetCameraY
                            && selectedPlayers[0].tryTurn(gameKeys, 13, 0)) {
                        ball.cooldown = 1000;
                        subState = 1;
                    }
                } else if (subState == 1) {
                    // offsetY 0 is taken as the landing. The impact point is saved in pixels, with
                    // targetX holding x and hitX holding y less halfHeight, and the bars are
                    // hidden.
                    if (ball.offsetY == 0) {
                        ball.stunTimer = -20;
                        ball.targetX = ball.posX >> 8;
                        ball.hitX = ball.posY - ball.halfHeight >> 8;
                        subState = 2;
                    }
                } else if (subState == 2) {
                    int ringX = targetBaseX + eighthWidth;
                    int ringY = coneIndex + eighthWidth;
                    int hitX = ball.targetX;
                    int hitY = ball.hitX;
                    // awayScore briefly holds the old total, so the gain can be taken after
                    // scoring. A total of 12 plus a 3-ring hit gives 15, and awayScore ends as 3.
                    awayScore = homeScore;
                    if (inCircle(ringX, ringY, hitX, hitY, eighthWidth)) {
                        if (inCircle(ringX, ringY, hitX, hitY, sixteenthWidth
                                + thirtySecondWidth)) {
                            if (inCircle(ringX, ringY, hitX, hitY, sixteenthWidth)) {
                                if (inCircle(ringX, ringY, hitX, hitY, thirtySecondWidth)) {
                                    homeScore += 10;
                                    subState = 4;
                                    // A bullseye leaves at once with subState 4. Ball update and
                                    // camera work are skipped for this tick, and the hint for
                                    // subState 4 does not show awayScore.
                                    return;
                                }

                                homeScore += 5;
                            } else {
                                homeScore += 3;
                            }
                        } else {
                            ++homeScore;
                        }
                    }

                    subState = 3;
                    // points gained by this shot
                    awayScore = homeScore - awayScore;
                } else if ((subState == 3 || subState == 4)
                        && ball.velX == 0 && ball.impulseX == 0) {
                    // A normal shot spends one of bannerX's shots, while a bullseye resets without
                    // spending one. With no shots left, the total either becomes the new best and
                    // opens screen 25, or opens screen 26.
                    if (subState == 3 && bannerX > 0) {
                        --bannerX;
                        resetAfterPlay();
                    } else if (subState == 4) {
                        resetAfterPlay();
                    } else if (homeScore > bestScore) {
                        bestScore = homeScore;
                        GameScreen.scoreSubmitted = true;
                        GameScreen.screenState = 25;
                    } else {
                        GameScreen.screenState = 26;
                    }
                }

                // Once the shot lands, the camera pans to the impact point and stays there.
                if (subState >= 2) {
                    moveCamera(ball.targetX << 8, ball.hitX << 8, cameraSpeed,
                            true);
                }
            } else {
                // Drills 0 and 2 tick every player here. The selected player is driven by keys
                // first, and the loop skips it and excludedPlayer. Reaching the end of the loop
                // breaks out of the block, so the drill-1 code below never runs for them.
                if (sessionType != 1) {
                    if (sessionType == 2) {
                        nearestPlayers[0] = findNearestPlayer(ball.posX, ball.getTopPoint(), 0, null);
                    }

                    Tank[] selected = selectedPlayers;
                    if (selected[0] != null) {
                        selected[0].tickWithInput(gameKeys);
                    }

                    int index = playerCount;

                    while (true) {
                        int remaining = index;
                        index = index - 1;
                        if (remaining == 0) {
                            break playersUpdated;
                        }

                        if (players[index] != selected[players[index].side]
                                && players[index] != excludedPlayer) {
                            players[index].tickWithInput(gameKeys);
                        }
                    }
                }

                // bannerX reaching 15 ends the chase drill; the ball is not updated on that tick.
                if (bannerX == 15) {
                    GameScreen.screenState = 18;
                    bannerX = 0;
                    return;
                }

                selectedPlayers[0].tickWithInput(gameKeys);
                if (selectedPlayers[1] != null) {
                    // The chaser, selectedPlayers[1], is always AI driven.
                    selectedPlayers[1].tick();
                }
            }
        }

        ball.update(gameKeys);
        if (sessionType == 2) {
            moveCamera(ball.posX, ball.posY, cameraSpeed, false);
        } else if (sessionType == 4) {
            if (subState == 1) {
                moveCamera(ball.posX, ball.posY, cameraSpeed, false);
            }
        } else if (sessionType == 0 || sessionType == 1) {
            AnimatedSprite runner = selectedPlayers[0];
            // In drills 0 and 1, the runner leaving the pitch rectangle in fixed-point units
            // restarts the drill at once.
            if (runner.posX < pitchLeft || runner.posX > pitchLeft + pitchWidthFixed
                    || runner.posY < pitchTop
                    || runner.posY > pitchTop + pitchHeightFixed) {
                resetAfterPlay();
                return;
            }

            moveCamera(runner.posX, runner.posY, cameraSpeed, true);
        }

        if (sessionType == 0) {
            if (coneIndex >= 0) {
                // A cone counts when the ball's y lies within the cone's height band. The side is
                // taken from the ball's x against the cone's x, and a pass counts only when that
                // side differs from targetBaseX, so the ball must weave.
                if (ball.posY > cones[coneIndex].posY
                        && ball.posY < cones[coneIndex].posY
                                + cones[coneIndex].fixedHeight) {
                    if (ball.posX > cones[coneIndex].posX) {
                        if (targetBaseX != 1) {
                            targetBaseX = 1;
                            --coneIndex;
                        }
                    } else if (targetBaseX != 0) {
                        targetBaseX = 0;
                        --coneIndex;
                    }
                }
            } else if (coneIndex == -25) {
                GameScreen.screenState = 18;
            } else {
                --coneIndex;
            }
        }

    }

    private void updatePlay(int gameKeys) {
        // A positive roundIndex is the post-goal pause: nobody moves, and only the ball keeps
        // updating.
        if (roundIndex <= 0) {
            Tank[] selected = selectedPlayers;
            nearestPlayers[0] = findNearestPlayer(ball.posX,
                    ball.getTopPoint(), 0, null);
            nearestPlayers[1] = findNearestPlayer(ball.posX,
                    ball.getTopPoint(), 1, null);
            // These are refreshed every tick, before any player thinks.
            defenders[0] = findBackmostPlayer(0);
            defenders[1] = findBackmostPlayer(1);
            if (selectedPlayers[activeTeam] != null) {
                selectedPlayers[activeTeam].tickWithInput(gameKeys);
            }

            if (selectedPlayers[activeTeam ^ 1] != null) {
                selectedPlayers[activeTeam ^ 1].tick();
            }

            int index = playerCount;

            while (true) {
                int remaining = index;
                index = index - 1;
                if (remaining == 0) {
                    break;
                }

                Tank player = players[index];
                // Players other than the two selected ones and excludedPlayer tick too.
                // activeTeam's players also receive the keys.
                if (player != selected[player.side] && player != excludedPlayer) {
                    if (player.side == activeTeam) {
                        player.tickWithInput(gameKeys);
                        continue;
                    }

                    player.tick();
                }
            }

            // State 6 sequence: the referee walks to the focus player, the name shows for 35
            // ticks, then the restart is chosen.
            if (gameState == 6) {
                // The restart phase is reached only after the 35-tick name display has counted
                // aimTimer down to 1.
                if (aimTimer == 1) {
                    boolean ready = true;
                    // With cards 2 the focus player walks off the right side of the field, or
                    // leaves at once on a key. He is then marked destroyed and parked off screen.
                    if (focusPlayer.cards == 2) {
                        if (!focusPlayer.runTo(fieldWidthFixed, focusPlayer.posY,
                                focusPlayer.speed << 1) && gameKeys == 0) {
                            ready = false;
                        } else {
                            focusPlayer.destroyed = true;
                            focusPlayer.posX = -132;
                            focusPlayer.posY = -176;
                        }
                    }

                    // The referee walks to 132 pixels (33792 = 132 << 8) left of the ball, and any
                    // key skips the walk. The fouler's exit must also be done before a restart is
                    // chosen.
                    if ((referee.moveTo(ball.posX - 33792,
                            ball.posY + referee.halfHeight) || gameKeys != 0)
                            && ready) {
                        GameScreen.clearKeys();
                        aimTimer = 0;
                        // If the ball overlaps slot 0 or slot 11, the foul sits at that player's
                        // spot. A foul by that player's own side gives the other side a penalty;
                        // otherwise that player takes a set piece via passBall. Any other spot
                        // gives a free kick.
                        if (players[0].overlaps(ball)) {
                            if (focusPlayer.side == players[0].side) {
                                startPenalty(1);
                            } else {
                                passBall(players[0], 0);
                            }
                        } else if (players[11].overlaps(ball)) {
                            if (focusPlayer.side == players[11].side) {
                                startPenalty(0);
                            } else {
                                passBall(players[11], 0);
                            }
                        } else {
                            startFreeKick();
                        }
                    }
                } else if (referee.moveTo(focusPlayer.posX
                        + focusPlayer.fixedWidth, focusPlayer.posY)) {
                    if (aimTimer == 0) {
                        aimTimer = 35;
                        showMessage(focusPlayer.name);
                    } else {
                        --aimTimer;
                        ball.posX = ball.targetX;
                        ball.posY = ball.hitX;
                        targetCameraX = focusPlayer.posX;
                        targetCameraY = focusPlayer.posY;
                        if ((tickCounter & 8) != 8 && aimTimer != 1) {
                            focusPlayer.frame = Tank.R[0];
                        } else {
                            focusPlayer.frame = Tank.L[0];
                        }
                    }
                }
            } else {
                // These two controls work only in open play and only when activeTeam's selected
                // player is not activePlayer. Key 512 switches to the nearest player. Key 1024,
                // consumed here, makes the nearest player charge, unless it is already dashing or
                // ramming or tryRam reports true.
                if (gameState == 0
                        && selectedPlayers[activeTeam] != activePlayer) {
                    if ((gameKeys & 512) != 0) {
                        trySwitchPlayer(nearestPlayers[activeTeam]);
                    }

                    if (GameScreen.consumeKey(1024)) {
                        Tank nearest = nearestPlayers[activeTeam];
                        if (!nearest.dashing && !nearest.ramming && !nearest.tryRam()) {
                            GameScreen.lastKey = 0;
                            nearest.startCharge();
                        }
                    }
                }

                // When the half's limit is reached, the clock is clamped so the display stops
                // exactly on the half-time or full-time value. startSecondHalf then runs at either
                // point.
                elapsedTime += 60;
                if (elapsedTime >= periodLength * periodIndex) {
                    elapsedTime = periodLength * periodIndex;
                    startSecondHalf();
                }
            }
        } else if (--roundIndex == 0) {
            // onShotScored sets shooter.pauseTimer to 1 when the goal went to the side other than
            // the shooter's. In that case the kickoff goes to the shooter's side; otherwise it
            // goes to the other side.
            if (shooter.pauseTimer == 1) {
                shooter.pauseTimer = 0;
                startPlayerTurn(shooter.side);
            } else {
                startPlayerTurn(shooter.side ^ 1);
            }

            return;
        }

        ball.update(gameKeys);
    }

    /**
     * State 1: all players with kind 0 stand still. Kinds 7–10 return to their centre spots, and
     * the other kinds line up on zoneTop or zoneBottom by the taker's side. The taker runs through
     * substeps 0–2 to take the restart.
     */
    private void updateSetPiece(int gameKeys) {
        int index = playerCount;

        while (true) {
            int remaining = index;
            index = index - 1;
            if (remaining == 0) {
                break;
            }

            Tank player = players[index];
            if (player.kind != 0) {
                if (player.kind != 7 && player.kind != 8 && player.kind != 9 && player.kind != 10) {
                    player.runTo(player.centerX,
                            activePlayer.side == 0 ? player.zoneTop : player.zoneBottom, player.speed);
                    continue;
                }

                player.runTo(player.centerX, player.centerY, player.speed);
            }
        }

        if (subState == 0) {
            // A taker still in the air first finishes the hop: offsetY moves by velY, velY falls
            // by 400 per tick, and both snap to 0 once offsetY passes 0.
            if (activePlayer.velY != 0) {
                activePlayer.offsetY -= activePlayer.velY;
                activePlayer.velY -= 400;
                if (activePlayer.offsetY > 0) {
                    activePlayer.velY = 0;
                    activePlayer.offsetY = 0;
                }

                return;
            }

            // While passBall's delay runs, the ball moves alone. After that the ball is hidden
            // until the taker reaches the spot.
            if (waitTicks > 0) {
                ball.update(0);
                --waitTicks;
                return;
            }

            ball.visible = false;
            subState = 1;
        } else if (subState == 1) {
            // The taker runs at 1.5 times speed to the spot saved in ball.targetX and hitX. On
            // arrival the ball reappears one unit in front of the taker, by side. The taker gets
            // one tick of key 2 or 4 and faces the ball.
            if (activePlayer.runTo(ball.targetX, ball.hitX, activePlayer.speed + (activePlayer.speed >> 1))) {
                canvas.keyState = 0;
                GameScreen.lastKey = 0;
                GameScreen.clearKeys();
                ball.posX = activePlayer.posX;
                ball.offsetY = 0;
                if (activePlayer.side == 0) {
                    ball.posY = activePlayer.posY - 1;
                } else if (activePlayer.side == 1) {
                    ball.posY = activePlayer.posY + 1;
                }

                ball.visible = true;
                activePlayer.tickWithInput(activePlayer.side == 0 ? 2 : 4);
                activePlayer.faceToward(ball.posX, ball.posY);
                moveCamera(targetCameraX, targetCameraY, cameraSpeed, true);
                subState = 2;
            } else {
                moveCamera(activePlayer.posX, activePlayer.posY, cameraSpeed, true);
            }
        } else if (subState == 2) {
            // A human side takes the restart with keys and an AI side runs its script. Leaving
            // state 1 is done by the player code.
            if (activePlayer.side == activeTeam) {
                activePlayer.tickWithInput(gameKeys);
            } else {
                activePlayer.runAttackScript();
            }

            moveCamera(targetCameraX, targetCameraY, cameraSpeed, true);
        }
    }

    /**
     * Hands a throw-in to the side that did not touch last, in state 2. The nearest player of that
     * side throws, and the nearest lists leave the thrower out. The ball goes to the spot saved in
     * targetX and hitX.
     */
    public void startThrowIn() {
        if (sessionType != -1) {
            resetAfterPlay();
            return;
        }

        int team = shooter.side ^ 1;
        subState = 0;
        cameraSpeed = 0;
        dirty = true;
        selectedPlayers[activeTeam] = null;
        selectedPlayers[team] = activePlayer = findNearestPlayer(ball.posX,
                ball.getTopPoint(), team, null);
        nearestPlayers[0] = findNearestPlayer(ball.posX, ball.getTopPoint(),
                0, activePlayer);
        nearestPlayers[1] = findNearestPlayer(ball.posX, ball.getTopPoint(),
                1, activePlayer);
        excludedPlayer = null;
        ball.posX = ball.targetX;
        ball.posY = ball.hitX;
        // Since << binds looser than +, the left target is (66 + 24) << 8. With a 416 field the
        // camera x is 90 pixels (scroll 24) when the ball is left of pitchWidthFixed >> 1, and 326
        // pixels (scroll 260) otherwise.
        targetCameraX = ball.posX < pitchWidthFixed >> 1 ? 66 + (pitchOriginX >> 1) << 8
                : fieldWidth - (66 + (pitchOriginX >> 1)) << 8;
        targetCameraY = ball.posY;
        ball.offsetY = 0;
        showMessage(GameMidlet.strings[126]);
        gameState = 2;
    }

    /**
     * Sets up a penalty for team in state 8. The ball goes on the centre line, eighthHeight in
     * from the top for team 0 or from the bottom for team 1; with a 416 pitch that is 100 or 412
     * pixels down. The nearest outfielder of that team takes it.
     */
    private void startPenalty(int team) {
        dirty = true;
        subState = 0;
        ball.posX = centerX << 8;
        if (team == 0) {
            ball.posY = pitchOriginY + eighthHeight << 8;
            targetCameraY = homeGoal.posY - homeGoal.fixedHeight;
        } else {
            ball.posY = pitchOriginY + pitchHeight - eighthHeight << 8;
            targetCameraY = awayGoal.posY;
        }

        nearestPlayers[0] = null;
        nearestPlayers[1] = null;
        selectedPlayers[0] = null;
        selectedPlayers[1] = null;
        activePlayer = findNearestPlayer(ball.posX, ball.posY, team, null);
        cameraSpeed = 0;
        targetCameraX = ball.posX;
        MainCanvas.playMusic(5);
        showMessage(GameMidlet.strings[127]);
        gameState = 8;
    }

    /**
     * Sets up a corner in state 3 for the side that did not touch last. Slot 3 of that side takes
     * it unless destroyed, in which case the nearest outfielder does. The taker also becomes
     * shooter and that side's selected player.
     */
    public void startCorner() {
        if (sessionType != -1) {
            resetAfterPlay();
            return;
        }

        int team = shooter.side ^ 1;
        ball.posX = ball.targetX;
        ball.posY = ball.hitX;
        ball.offsetY = 0;
        ball.stunTimer = -20;
        dirty = true;
        activePlayer = players[3 + team * 11];
        if (activePlayer.destroyed) {
            activePlayer = findNearestPlayer(ball.posX, ball.posY, team,
                    null);
        }

        targetCameraX = ball.posX < pitchWidthFixed >> 1 ? 66 + (pitchOriginX >> 1) << 8
                : fieldWidth - (66 + (pitchOriginX >> 1)) << 8;
        selectedPlayers[team] = shooter = activePlayer;
        targetCameraY = ball.posY;
        cameraSpeed = 0;
        subState = 0;
        ballInFront = false;
        showMessage(GameMidlet.strings[125]);
        gameState = 3;
    }

    /**
     * State 3. Substeps: 0 lines everyone up, 1 walks the taker to the ball and turns him for the
     * quadrant, 2 is a human kick, 3 an AI kick, and 4 follows the ball.
     */
    private void updateCorner(int gameKeys) {
        // bit 1/2: lower/upper half, bit 4/8: right/left half
        int quadrant = 0;
        // The quadrant is computed only after substep 0, from the ball against the field's halves.
        // For example, a ball in the lower left gives 1 | 8 = 9.
        if (subState > 0) {
            quadrant = (ball.posY < fieldHeightFixed >> 1 ? 2 : 1)
                    | (ball.posX < fieldWidthFixed >> 1 ? 8 : 4);
        }

        // Substeps 0–1 chase the ball and 2–3 pan to targetCamera; substep 4 moves the camera
        // itself.
        if (subState <= 1) {
            moveCamera(ball.posX, ball.posY, cameraSpeed, true);
        } else if (subState < 4) {
            moveCamera(targetCameraX, targetCameraY, cameraSpeed, true);
        }

        // The kicker walks to the ball, and the corner waits until every other player reports
        // arrival from chase.
        if (subState == 0) {
            boolean allReady = true;
            int index = playerCount;

            while (true) {
                int remaining = index;
                index = index - 1;
                if (remaining == 0) {
                    break;
                }

                if (players[index] != shooter) {
                    if (!players[index].chase()) {
                        allReady = false;
                    }
                    continue;
                }

                // Only shooter reaches this line, and it runs at 1.5 times speed, since
                // startCorner made shooter the activePlayer.
                activePlayer.runTo(ball.posX, ball.posY, activePlayer.speed + (activePlayer.speed >> 1));
            }

            if (allReady) {
                subState = 1;
            }

            return;
        }

        if (subState == 1) {
            // The kick spot is one unit beyond the ball, toward the end line nearer to it.
            int kickY = ball.posY < fieldHeightFixed >> 1 ? ball.posY - 1 : ball.posY
                    + 1;
            if (activePlayer.runTo(ball.posX, kickY, activePlayer.speed + (activePlayer.speed >> 1))) {
                GameScreen.clearKeys();
                // One diagonal code is picked by the quadrant. Quadrant 9 (lower left) gives 64,
                // so the taker starts facing into the pitch.
                if ((quadrant & 2) != 0 && (quadrant & 4) != 0) {
                    activePlayer.tryTurn(128, quadrant, 0);
                }

                if ((quadrant & 2) != 0 && (quadrant & 8) != 0) {
                    activePlayer.tryTurn(256, quadrant, 0);
                }

                if ((quadrant & 1) != 0 && (quadrant & 4) != 0) {
                    activePlayer.tryTurn(32, quadrant, 0);
                }

                if ((quadrant & 1) != 0 && (quadrant & 8) != 0) {
                    activePlayer.tryTurn(64, quadrant, 0);
                }

                subState = activePlayer.side == activeTeam ? 2 : 3;
            }
        } else if (subState == 2) {
            if (activePlayer.tryTurn(gameKeys, quadrant, 1)) {
                subState = 4;
            }
        } else if (subState == 3) {
            // Each quadrant has its own key script and aim point. Across, the aim is random within
            // the middle half of the pitch. Down, it is within a thirty-second of the end line the
            // ball is near. A new random aim is drawn each tick until runScript reports the kick.
            int aimX;
            int aimY;
            if ((quadrant & 1) != 0 && (quadrant & 8) != 0) {
                aimX = pitchOriginX + quarterWidth
                        + GameScreen.randomAbs(pitchWidth >> 1) << 8;
                aimY = pitchOriginY
                        + (pitchHeight - thirtySecondHeight - GameScreen.randomAbs(thirtySecondHeight)) << 8;
                if (activePlayer.runScript(new int[] { 64, 2, 16 }, quadrant, 1,
                        aimX, aimY)) {
                    subState = 4;
                    return;
                }
            }

            if ((quadrant & 1) != 0 && (quadrant & 4) != 0) {
                aimX = pitchOriginX
                        + pitchWidth
                        - (quarterWidth + GameScreen.randomAbs(pitchWidth >> 1)) << 8;
                aimY = pitchOriginY
                        + (pitchHeight - thirtySecondHeight - GameScreen.randomAbs(thirtySecondHeight)) << 8;
                if (activePlayer.runScript(new int[] { 32, 2, 8 }, quadrant, 1,
                        aimX, aimY)) {
                    subState = 4;
                    return;
                }
            }

            if ((quadrant & 2) != 0 && (quadrant & 8) != 0) {
                aimX = pitchOriginX + quarterWidth
                        + GameScreen.randomAbs(pitchWidth >> 1) << 8;
                aimY = pitchOriginY
                        + (thirtySecondHeight - GameScreen.randomAbs(thirtySecondHeight)) << 8;
                if (activePlayer.runScript(new int[] { 256, 4, 16 }, quadrant, 1,
                        aimX, aimY)) {
                    subState = 4;
                    return;
                }
            }

            if ((quadrant & 2) != 0 && (quadrant & 4) != 0) {
                aimX = pitchOriginX
                        + pitchWidth
                        - (quarterWidth + GameScreen.randomAbs(pitchWidth >> 1)) << 8;
                aimY = pitchOriginY
                        + (thirtySecondHeight - GameScreen.randomAbs(thirtySecondHeight)) << 8;
                if (activePlayer.runScript(new int[] { 128, 4, 8 }, quadrant, 1,
                        aimX, aimY)) {
                    subState = 4;
                    return;
                }
            }
        } else if (subState == 4) {
            ball.update(gameKeys);
            moveCamera(ball.posX, ball.posY, cameraSpeed, false);
            // The corner ends once the ball is not rising and is below a player's height.
            if ((ball.velY > 0 || ball.velY == 0)
                    && -ball.offsetY < players[0].fixedHeight) {
                gameState = 0;
            }
        }

    }

    /**
     * Starts a match half's walk-on in state 5: the camera sits at the field's right edge, and
     * every player is reset and lined up beyond it.
     */
    private void startKickoff() {
        gameState = 5;
        selectedPlayers[0] = null;
        selectedPlayers[1] = null;
        cameraX = targetCameraX = fieldWidthFixed;
        cameraY = targetCameraY = fieldHeightFixed >> 1;

        int index = playerCount;
        while (true) {
            int remaining = index;
            index = index - 1;
            if (remaining == 0) {
                break;
            }

            players[index].reset();
        }

        placePlayersForKickoff();
    }

    /**
     * Both teams start beyond the field's right edge, 10 pixels apart per slot. Home rows start 6
     * pixels below halfway and go down 2 pixels per slot, while away rows start 2 above and go up.
     * With the 320x416 pitch, home slot 0 is at (426, 262) and slot 10 at (526, 282).
     */
    private void placePlayersForKickoff() {
        int homeY = pitchOriginY + halfHeight + 6;

        for (int slot = 0; slot < 11; ++slot) {
            players[slot].posX = fieldWidthFixed + ((slot + 1) * 10 << 8);
            players[slot].posY = homeY + slot * 2 << 8;
        }

        int awayY = pitchOriginY + halfHeight - 2;

        for (int slot = 11; slot < playerCount; ++slot) {
            players[slot].posX = fieldWidthFixed + ((slot - 10) * 10 << 8);
            players[slot].posY = awayY - (slot - 11) * 2 << 8;
        }

    }

    /**
     * Runs at the end of each half, and the second time it ends the match, as periodIndex becomes
     * 3. The camera target sits just off the right edge for the walk-off in state 9, and control
     * flips to the other side.
     */
    private void startSecondHalf() {
        ball.stunTimer = -20;
        subState = 0;
        selectedPlayers[0] = null;
        selectedPlayers[1] = null;
        targetCameraX = fieldWidthFixed + players[0].fixedWidth;
        targetCameraY = fieldHeightFixed >> 1;
        activeTeam ^= 1;
        elapsedTime = periodLength * periodIndex;
        showMessage(GameMidlet.strings[periodIndex == 1 ? 129 : 130]);
        ++periodIndex;
        // The halves swap places and each player's side flips, so slots 0–10 stay side 0 while the
        // home squad moves to 11–21.
        Tank[] swapped = new Tank[playerCount];
        System.arraycopy(players, 0, swapped, 11, 11);
        System.arraycopy(players, 11, swapped, 0, 11);
        players = swapped;
        int index = playerCount;

        while (true) {
            int remaining = index;
            index = index - 1;
            if (remaining == 0) {
                break;
            }

            players[index].setSide(players[index].side ^ 1);
        }

        MainCanvas.playMusic(10);
        gameState = 9;
    }

    /**
     * State 9: everyone walks to the camera target at speed 800, and key 1024 ends the walk early.
     * Then either the second half kicks off, or at full time the score is appended to both name
     * lists and the result is recorded.
     */
    private void updateHalfTime(int gameKeys) {
        int limit = 800;
        if (subState == 0) {
            boolean allArrived = true;
            int index = playerCount;

            while (true) {
                int remaining = index;
                index = index - 1;
                if (remaining == 0) {
                    break;
                }

                // runTo is called for every player even after one has not arrived, so all keep
                // walking each tick.
                if (!players[index].runTo(targetCameraX, targetCameraY, limit)) {
                    allArrived = false;
                }
            }

            if (!allArrived && !GameScreen.consumeKey(1024)) {
                return;
            }

            subState = 1;
        } else if (subState == 1) {
            if (periodIndex == 2) {
                placePlayersForKickoff();
                startPlayerTurn(activeTeam ^ 1);
            } else {
                canvas.leftNames.setElementAt(canvas.leftNames.elementAt(0) + " " + homeScore, 0);
                canvas.rightNames.setElementAt(canvas.rightNames.elementAt(0) + " " + awayScore, 0);
                // A false result means a cup draw has already switched to a shootout, so the
                // result screen waits.
                if (recordResult()) {
                    GameScreen.screenState = 16;
                }
            }
        }

    }

    /**
     * Records a finished match. In league mode it plays out the group's other match at random and
     * re-sorts the table. In cup mode it moves a winner along the bracket, or starts a shootout on
     * a draw and returns false.
     */
    private boolean recordResult() {
        if (gameMode == 12) {
            updateStats(ownSlot, rivalSlot, homeScore, awayScore);
            groupTable[rivalSlot][COL_SELECTED] = 1;
            int otherA = 0;
            int otherB = 0;
            int slot = 4;

            while (true) {
                int remaining = slot;
                slot = remaining - 1;
                if (remaining == 0) {
                    break;
                }

                // The count-down visits slots 3, 2, 1, 0 and keeps the last match, the lowest free
                // row. With own 0 and rival 2, otherA is 1 and otherB is 3.
                if (slot != ownSlot && slot != rivalSlot) {
                    otherA = slot;
                }
            }

            slot = 4;
            while (true) {
                int remaining = slot;
                slot = remaining - 1;
                if (remaining == 0) {
                    break;
                }

                if (slot != ownSlot && slot != rivalSlot && slot != otherA) {
                    otherB = slot;
                }
            }

            // simulated result of the other league match
            int outcome = GameScreen.randomAbs(3);
            if (outcome == 0) {
                updateStats(otherA, otherB, 0, 0);
            } else if (outcome == 1) {
                updateStats(otherA, otherB, 1, 0);
            } else if (outcome == 2) {
                updateStats(otherA, otherB, 0, 1);
            }

            // A selection sort on points, highest first. The strict < keeps the earlier row on
            // ties, and only ownSlot is moved with the rows it tracks.
            for (int row = 0; row < 4; ++row) {
                int best = row;

                for (int other = row; other < 4; ++other) {
                    if (groupTable[best][COL_POINTS] < groupTable[other][COL_POINTS]) {
                        best = other;
                    }
                }

                if (best != row) {
                    short[] temp = groupTable[row];
                    groupTable[row] = groupTable[best];
                    groupTable[best] = temp;
                    if (row == ownSlot) {
                        ownSlot = best;
                    } else if (best == ownSlot) {
                        ownSlot = row;
                    }
                }
            }

            return true;
        }

        if (gameMode == 13) {
            if (ownSlot == 0) {
                // In the semifinal the other semi's winner is drawn at random from slots 2 and 3.
                // After a decided semi the player moves to the final, slots 4 and 5, whether won
                // or lost.
                bracket[5] = bracket[2 + GameScreen.randomAbs(2)];
                if (homeScore > awayScore) {
                    bracket[4] = bracket[0];
                } else if (homeScore < awayScore) {
                    bracket[4] = bracket[1];
                } else if (homeScore == awayScore) {
                    gameMode = 11;
                    startShootout(11);
                    return false;
                }

                ownSlot = 4;
                rivalSlot = 5;
            } else {
                if (homeScore > awayScore) {
                    bracket[6] = bracket[4];
                } else if (homeScore < awayScore) {
                    bracket[6] = bracket[5];
                } else if (homeScore == awayScore) {
                    gameMode = 11;
                    startShootout(11);
                    return false;
                }

                ownSlot = 6;
            }
        }

        return true;
    }

    /**
     * Three points for a win and one each for a draw; both teams always gain a game. A 2–1 result
     * adds a win and 3 points to teamA and a loss to teamB.
     */
    private void updateStats(int teamA, int teamB, int goalsA, int goalsB) {
        if (goalsA == goalsB) {
            ++groupTable[teamA][COL_DRAWS];
            ++groupTable[teamB][COL_DRAWS];
            ++groupTable[teamA][COL_POINTS];
            ++groupTable[teamB][COL_POINTS];
        } else if (goalsA > goalsB) {
            ++groupTable[teamA][COL_WINS];
            ++groupTable[teamB][COL_LOSSES];
            groupTable[teamA][COL_POINTS] += 3;
        } else if (goalsA < goalsB) {
            ++groupTable[teamB][COL_WINS];
            ++groupTable[teamA][COL_LOSSES];
            groupTable[teamB][COL_POINTS] += 3;
        }

        ++groupTable[teamA][COL_GAMES];
        ++groupTable[teamB][COL_GAMES];
    }

    /**
     * State 5: both teams walk in from the right to a line of slots, sixteenthWidth apart, home
     * facing U and away facing D. Any key snaps them into place and starts the kickoff at once.
     * Otherwise the camera follows slot 3 until slot 0 arrives, then pans to the centre and starts
     * the kickoff on reaching it.
     */
    private void updateKickoffSetup(int gameKeys) {
        if (gameKeys != 0) {
            int index = playerCount;

            while (true) {
                int remaining = index;
                index = index - 1;
                if (remaining == 0) {
                    break;
                }

                players[index].syncPosition();
            }

            GameScreen.clearKeys();
            cameraX = ball.posX;
            cameraY = ball.posY;
            startPlayerTurn(0);
            return;
        }

        // With a 320 pitch the line starts at 48 + 40 = 88 pixels, so slot 10 stops at 288.
        int lineX = pitchOriginX + 2 * sixteenthWidth;
        int limit = 800;
        boolean firstArrived = false;

        for (int slot = 0; slot < 11; ++slot) {
            Tank player = players[slot];
            if (player.runTo(lineX + slot * sixteenthWidth << 8, player.posY, limit)) {
                player.frameSequence = Tank.U;
                player.frame = player.frameSequence[0];
                if (slot == 0) {
                    firstArrived = true;
                }
            }
        }

        for (int slot = 11; slot < playerCount; ++slot) {
            Tank player = players[slot];
            if (players[slot].runTo(lineX + (slot - 11) * sixteenthWidth << 8, player.posY, limit)) {
                player.frameSequence = Tank.D;
                player.frame = player.frameSequence[0];
            }
        }

        if (firstArrived) {
            targetCameraX = fieldWidthFixed >> 1;
            targetCameraY = fieldHeightFixed >> 1;
            if (cameraX == targetCameraX && cameraY == targetCameraY) {
                startPlayerTurn(0);
            }
        } else {
            targetCameraX = players[3].posX;
            targetCameraY = fieldHeightFixed >> 1;
        }

    }

    /**
     * State 4, the kickoff. Substep 0 walks the taker to the ball and everyone with kind not 0 to
     * their spawn points; key 1024 snaps them all into place. Substep 1 waits for the kick.
     */
    private void updatePassing(int gameKeys) {
        Tank kicker = activePlayer;
        if (subState == 0) {
            boolean ready = false;
            if (kicker.runTo(ball.posX, ball.posY, kicker.speed)) {
                ready = true;
            }

            // Opponents of the kicker stand sixteenthHeight further from the ball's line than
            // their spawn: below it when the kicker is side 1, above it when the kicker is side 0.
            int rivalOffset = (kicker.side ^ 1) == 0 ? sixteenthHeight << 8 : -sixteenthHeight << 8;
            int index = playerCount;

            while (true) {
                int remaining = index;
                index = index - 1;
                if (remaining == 0) {
                    break;
                }

                // runTo is evaluated before ready is checked, so every player keeps moving even
                // after one has failed to arrive.
                if (players[index] != kicker && players[index].kind != 0
                        && !players[index].runTo(players[index].spawnX,
                                players[index].spawnY + (players[index].side != kicker.side ? rivalOffset : 0),
                                players[index].speed + (players[index].speed >> 1))
                        && ready) {
                    ready = false;
                }
            }

            if (GameScreen.consumeKey(1024)) {
                kicker.posX = ball.posX;
                kicker.posY = ball.posY;
                index = playerCount;

                while (true) {
                    int remaining = index;
                    index = index - 1;
                    if (remaining == 0) {
                        break;
                    }

                    if (players[index] != kicker && players[index].kind != 0) {
                        players[index].posX = players[index].spawnX;
                        players[index].posY = players[index].spawnY
                                + (players[index].side != kicker.side ? rivalOffset : 0);
                    }
                }

                ready = true;
            }

            if (ready) {
                cameraX = ball.posX;
                cameraY = ball.posY;
                canvas.keyState = 0;
                GameScreen.clearKeys();
                index = playerCount;

                while (true) {
                    int remaining = index;
                    index = index - 1;
                    if (remaining == 0) {
                        break;
                    }

                    players[index].faceToward(ball.posX, ball.posY);
                }

                kicker.frameSequence = Tank.L;
                kicker.frame = activePlayer.frameSequence[0];
                // tickCounter restarts at 0 so the AI kicker below turns at tick 1 and kicks at
                // tick 5.
                tickCounter = 0;
                subState = 1;
                selectedPlayers[kicker.side] = kicker;
                showMessage(GameMidlet.strings[123]);
            }
            return;
        }

        if (subState == 1) {
            // A human kicker gets key 1024 turned into a 512 push; the kick starts open play when
            // tryTurn reports it. An AI kicker picks a random turn of 16 or 8 at tick 1 and kicks
            // at tick 5.
            if (kicker.side == activeTeam) {
                if (GameScreen.consumeKey(1024)) {
                    GameScreen.pushKey(512);
                }

                if (kicker.tryTurn(gameKeys, kicker.side == 0 ? 13 : 14, 2)) {
                    MainCanvas.playMusic(9);
                    gameState = 0;
                }
            } else {
                GameScreen.clearKeys();
                if (tickCounter == 5) {
                    GameScreen.pushKey(512);
                    kicker.tryTurn(0, 255, 2);
                    MainCanvas.playMusic(9);
                    gameState = 0;
                    return;
                }

                if (tickCounter == 1) {
                    kicker.tryTurn(GameScreen.randomAbs(2) == 0 ? 16 : 8, 255, 2);
                }
            }
        }

    }

    /**
     * State 2: everyone but the thrower runs guard each tick. The thrower walks to the ball at 1.5
     * times speed, then throws by keys or by script; the player code leaves the state.
     */
    private void updateThrowIn(int gameKeys) {
        Tank kicker = activePlayer;
        int index = playerCount;

        while (true) {
            int remaining = index;
            index = index - 1;
            if (remaining == 0) {
                break;
            }

            if (players[index] != kicker) {
                players[index].guard();
            }
        }

        if (subState == 0) {
            if (kicker.runTo(ball.posX, ball.posY, kicker.speed + (kicker.speed >> 1))) {
                subState = 1;
            }

            moveCamera(ball.posX, ball.posY, cameraSpeed, true);
        } else if (subState == 1) {
            if (kicker.side == activeTeam) {
                kicker.throwIn(gameKeys);
            } else {
                kicker.runThrowInScript();
            }

            moveCamera(targetCameraX, targetCameraY, cameraSpeed, true);
        }
    }

    /**
     * Steps each axis toward the target by step and clamps so it never overshoots. With always
     * false, x moves only in the direction ball.velX points and y only in the sign of
     * ball.impulseX. The speed ramps from 0 by 256 per call while off target, reaching the cap of
     * 2048 (8 pixels) after 8 calls.
     */
    private void moveCamera(int targetX, int targetY, int step, boolean always) {
        if (cameraX > targetX && (always || ball.velX < 0)) {
            cameraX -= step;
            if (cameraX < targetX) {
                cameraX = targetX;
            }
        } else if (cameraX < targetX && (always || ball.velX > 0)) {
            cameraX += step;
            if (cameraX > targetX) {
                cameraX = targetX;
            }
        }

        if (cameraY > targetY && (always || ball.impulseX < 0)) {
            cameraY -= step;
            if (cameraY < targetY) {
                cameraY = targetY;
            }
        } else if (cameraY < targetY && (always || ball.impulseX > 0)) {
            cameraY += step;
            if (cameraY > targetY) {
                cameraY = targetY;
            }
        }

        if ((cameraX != targetX || cameraY != targetY) && cameraSpeed < 2048) {
            cameraSpeed += 256;
        }

    }

    public void showMessage(String text) {
        messageText = text;
        // The width is measured once here; paint counts the 35 paints down.
        messageWidth = canvas.textWidth(text);
        messageTimer = 35;
    }

    /**
     * Makes player its side's selected player unless that side switched within the last 10 ticks.
     * It clears the new player's movement, releases the old one's lock and gives the new one a
     * cooldown of 3. It returns false while cooling down or for a side other than 0 or 1.
     */
    public boolean trySwitchPlayer(Tank player) {
        if (player.side == 0 && kickCooldownA == 0) {
            player.moveX = 0;
            player.moveY = 0;
            if (selectedPlayers[0] != null) {
                selectedPlayers[0].lockTimer = 0;
            }

            selectedPlayers[0] = player;
            selectedPlayers[0].cooldown = 3;
            kickCooldownA = 10;
            return true;
        } else if (player.side == 1 && kickCooldownB == 0) {
            player.moveX = 0;
            player.moveY = 0;
            if (selectedPlayers[1] != null) {
                selectedPlayers[1].lockTimer = 0;
            }

            selectedPlayers[1] = player;
            selectedPlayers[1].cooldown = 3;
            kickCooldownB = 10;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses Manhattan distance over slots team * 11 + 1 to + 10, so a keeper slot is never chosen.
     * A player (3, 4) pixels away scores 7 << 8. If none is closer than pitch width plus height,
     * or all are excluded, it falls back to players[0].
     */
    public Tank findNearestPlayer(int x, int y, int team, Tank excluded) {
        int bestDistance = pitchHeightFixed + pitchWidthFixed;
        int bestIndex = 0;
        int first = team * 11 + 1;
        int end = first + 10;

        for (int index = first; index < end; ++index) {
            AnimatedSprite player = players[index];
            if (player != excluded) {
                int distance = Math.abs(x - player.posX) + Math.abs(y - player.posY);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestIndex = index;
                }
            }
        }

        return players[bestIndex];
    }

    /**
     * For side 0 it picks the outfielder with the largest posY, and for side 1 the smallest. Ties
     * keep the earlier slot because of the strict compare, and if none beats the start limit it
     * falls back to players[0].
     */
    private Tank findBackmostPlayer(int team) {
        int limitY = team == 0 ? 0 : fieldHeightFixed;
        int bestIndex = 0;
        int first = team * 11 + 1;
        int end = first + 10;

        for (int index = first; index < end; ++index) {
            AnimatedSprite player = players[index];
            if (team == 0 && player.posY > limitY || team == 1 && player.posY < limitY) {
                bestIndex = index;
                limitY = player.posY;
            }
        }

        return players[bestIndex];
    }

    /**
     * Steps kind through 1–10 and wraps 10 back to 1; kind 0 gives 1. It looks up players[kind +
     * side * 11] and skips any destroyed player.
     */
    private Tank nextAvailablePlayer(Tank player) {
        int kind = player.kind;

        Tank next;
        do {
            if (kind == 10) {
                kind = 0;
            }

            if (kind < 10) {
                ++kind;
            }

            next = players[kind + player.side * 11];
        } while (next.destroyed);

        return next;
    }

    /**
     * In training, any goal just resets the drill. In a match it starts the banner and a 20-tick
     * pause and credits the scorer with the shown minute. In a shootout it marks the current kick
     * as scored for the side whose turn it is.
     */
    public void onShotScored(int team) {
        if (sessionType != -1) {
            resetAfterPlay();
        } else if (gameState != 10 && gameState != 11) {
            bannerTimer = 35;
            bannerX = -goalText.width;
            // A second goal during the pause does not restart the countdown.
            if (roundIndex == 0) {
                roundIndex = 20;
            }

            // The minute uses the same scale as the clock, so timeScale 90 and elapsedTime 12000
            // give minute 18.
            int minute = timeScale * elapsedTime / 60000;
            if (team == activeTeam) {
                canvas.leftNames.addElement(shooter.name + ", " + minute);
                ++homeScore;
            } else {
                canvas.rightNames.addElement(shooter.name + ", " + minute);
                ++awayScore;
            }

            // A goal in open play that goes to the side other than the shooter's flags pauseTimer;
            // updatePlay then gives that kickoff to the shooter's side.
            if (gameState == 0 && team != shooter.side) {
                shooter.pauseTimer = 1;
            }

            MainCanvas.playMusic(5);
            showMessage(shooter.name);
            if (gameState == 8) {
                gameState = 0;
            }
        } else if ((roundIndex & 1) == 0) {
            homeKicks[roundIndex >> 1] = 1;
            canvas.leftNames.addElement(shooter.name + GameMidlet.strings[122]);
        } else {
            awayKicks[roundIndex >> 1] = 1;
            canvas.rightNames.addElement(shooter.name + GameMidlet.strings[122]);
        }

    }

    /**
     * Starts a kickoff for team in state 4 and clears every selection and cooldown. The taker is
     * slot 1, or else the first of slots 3, 6 and 4 not destroyed; if all four are destroyed slot
     * 1 stays.
     */
    public void startPlayerTurn(int team) {
        bannerTimer = 0;
        bannerX = -kickoffText.width;
        GameScreen.clearKeys();
        gameState = 4;
        dirty = true;
        lastTouched[0] = null;
        lastTouched[1] = null;
        nearestPlayers[0] = null;
        nearestPlayers[1] = null;
        selectedPlayers[0] = null;
        selectedPlayers[1] = null;
        defenders[0] = players[9];
        defenders[1] = players[20];
        excludedPlayer = null;
        kickCooldownA = 0;
        kickCooldownB = 0;
        roundIndex = 0;
        subState = 0;
        int teamBase = team * 11;
        activePlayer = players[1 + teamBase];
        if (activePlayer.destroyed) {
            if (!players[3 + teamBase].destroyed) {
                activePlayer = players[3 + teamBase];
            } else if (!players[6 + teamBase].destroyed) {
                activePlayer = players[6 + teamBase];
            } else if (!players[4 + teamBase].destroyed) {
                activePlayer = players[4 + teamBase];
            }
        }

        int index = playerCount;

        while (true) {
            int remaining = index;
            index = index - 1;
            if (remaining == 0) {
                break;
            }

            players[index].reset();
        }

        players[0].syncPosition();
        players[11].syncPosition();
        referee.reset();
        ball.reset();
    }

    /**
     * Shared by penalties (state 8) and shootout kicks. The substeps are: 0 clear the area and
     * send the keeper home, 1 walk the taker behind the ball, 2 wait for a key or let the AI go, 3
     * run onto the ball and shoot, 4 let the ball fly while the keeper reacts.
     */
    private void updateKickAim(int gameKeys, Tank keeper) {
        if (subState == 0) {
            boolean waiting = false;
            int index = playerCount;

            while (true) {
                int remaining = index;
                index = index - 1;
                if (remaining == 0) {
                    break;
                }

                Tank player = players[index];
                // Everyone except the keeper and the taker goes to the zone line away from the
                // goal being attacked.
                if (player != keeper && player != activePlayer && !player
                        .runTo(player.centerX,
                                activePlayer.side == 0 ? player.zoneBottom : player.zoneTop,
                                player.speed + (player.speed >> 1))) {
                    waiting = true;
                }
            }

            if (!keeper.runTo(keeper.spawnX, keeper.spawnY, keeper.speed)) {
                waiting = true;
            }

            if (!waiting) {
                subState = 1;
            }

            return;
        }

        if (subState == 1) {
            if (activePlayer.runTo(ball.posX, ball.posY + (activePlayer.side == 0
                    ? activePlayer.fixedHeight : -activePlayer.fixedHeight), activePlayer.speed)) {
                subState = 2;
                activePlayer.frameSequence = activePlayer.side == 0 ? Tank.U : Tank.D;
                activePlayer.frame = activePlayer.frameSequence[0];
                GameScreen.clearKeys();
            }
        } else if (subState == 2) {
            if (GameScreen.consumeKey(1024) || GameScreen.consumeKey(512)
                    || activePlayer.side != activeTeam) {
                subState = 3;
            }
        } else if (subState == 3) {
            if (activePlayer.runTo(ball.posX, ball.posY, activePlayer.speed)) {
                // The human side aims at homeGoal.posX, and the AI adds randomBelow(halfWidth).
                // Side 0 shoots at the home goal and side 1 at the away goal.
                int aimX = activePlayer.side == activeTeam ? homeGoal.posX
                        : homeGoal.posX + GameScreen.randomBelow(homeGoal.halfWidth);
                int aimY;
                if (activePlayer.side == 0) {
                    aimY = homeGoal.posY;
                } else {
                    aimY = awayGoal.posY;
                }
                int lift = activeTeam == activePlayer.side ? 12 : -20;
                int angle = Tank.angleBetween(aimX, aimY, ball.posX, ball.posY);
                // The angle from ball to aim becomes velocity by sine and cosine times 10, and the
                // x part is negated.
                int speedX = -((Tank.sinDeg(angle) << 1) * 5);
                int speedY = (Tank.cosDeg(angle) << 1) * 5;
                ball.launch(speedX, speedY, -843, lift, 10);
                shooter = activePlayer;
                keeper.rotateState = 0;
                keeper.velX = 0;
                // Values above 2 fold down by 2, so 3 and 4 become 1 and 2.
                shotPower = GameScreen.randomAbs(5);
                if (shotPower > 2) {
                    shotPower -= 2;
                }

                subState = 4;
            }
        } else if (subState == 4) {
            ball.update(gameKeys);
            keeper.onHit(shotPower);
        }

    }

    /**
     * Starts a shootout in the given state. Every player is reset and parked at -100 and the
     * tables are marked not taken. The first taker is set to side 0, so every kick goes at the top
     * goal.
     */
    private void startShootout(int state) {
        targetCameraX = cameraX = centerX << 8;
        targetCameraY = cameraY = homeGoal.posY - homeGoal.fixedHeight;
        int index = playerCount;

        while (true) {
            int remaining = index;
            index = index - 1;
            if (remaining == 0) {
                break;
            }

            players[index].reset();
            AnimatedSprite player = players[index];
            players[index].posY = -100;
            player.posX = -100;
        }

        bannerX = 0;
        roundIndex = 0;
        homeKicks = new short[5];
        awayKicks = new short[5];
        int kick = 5;

        while (true) {
            int remaining = kick;
            kick = kick - 1;
            if (remaining == 0) {
                break;
            }

            homeKicks[kick] = -1;
            awayKicks[kick] = -1;
        }

        activePlayer = players[activeTeam * 11 + 1];
        activePlayer.setSide(0);
        this.gameState = state;
    }

    /**
     * The keeper alternates each kick: players[11] for even kicks and players[0] for odd. bannerX
     * phases are: 0 set up the kick, 1 aim and shoot via updateKickAim, 2 (set by passBall) let
     * the ball settle, and 3 score the kick and prepare the next.
     */
    private void updateShootout(int gameKeys) {
        Tank keeper = players[0 + ((roundIndex & 1) != 0 ? 0 : 11)];
        if (bannerX == 0) {
            ball.reset();
            ball.posX = centerX << 8;
            ball.posY = pitchOriginY + eighthHeight << 8;
            ball.offsetY = 0;
            activePlayer.posX = ball.posX;
            // The taker stands 40 pixels (10240 = 40 << 8) below the ball. subState 1 skips
            // updateKickAim's area-clearing step.
            activePlayer.posY = ball.posY + 10240;
            keeper.setSide(1);
            keeper.reset();
            keeper.syncPosition();
            subState = 1;
            bannerX = 1;
            showMessage(activePlayer.name);
        } else if (bannerX == 1) {
            updateKickAim(gameKeys, keeper);
        } else if (bannerX == 2) {
            ball.move();
            // During passBall's delay the keeper takes keys; afterwards the keeper walks back to
            // his spawn point.
            if (waitTicks > 0) {
                --waitTicks;
                keeper.tickWithInput(gameKeys);
            } else {
                keeper.runTo(keeper.spawnX, keeper.spawnY, keeper.speed);
            }

            if (ball.velX == 0 && ball.impulseX == 0 && ball.velY == 0
                    && waitTicks == 0) {
                bannerX = 3;
            }
        } else if (bannerX == 3) {
            // A kick with no goal recorded is marked as a miss.
            if ((roundIndex & 1) != 0) {
                if (awayKicks[roundIndex >> 1] == -1) {
                    awayKicks[roundIndex >> 1] = 0;
                }
            } else if (homeKicks[roundIndex >> 1] == -1) {
                homeKicks[roundIndex >> 1] = 0;
            }

            ++roundIndex;
            int nextKind = activePlayer.kind;
            // After each pair of kicks the taker's kind moves to the next slot, wrapping from 10
            // to 1.
            if ((roundIndex & 1) == 0) {
                if (nextKind < 10) {
                    ++nextKind;
                } else {
                    nextKind = 1;
                }
            }

            int team = roundIndex & 1;
            activeTeam ^= 1;
            keeper.posY = -100;
            keeper.posX = -100;
            activePlayer.posY = -100;
            activePlayer.posX = -100;
            activePlayer = players[team * 11 + nextKind];
            activePlayer.setSide(0);
            bannerX = 0;
            int homeGoals;
            int awayGoals;
            int kick;
            // Early finishes: after three kicks each a three-goal gap ends it, and after four each
            // a gap of two. After five each any difference ends it, and a level score clears the
            // tables for another five each. Only state 11, the cup, writes the bracket.
            if (roundIndex == 6) {
                homeGoals = 0;
                awayGoals = 0;
                kick = 3;

                while (true) {
                    int remaining = kick;
                    kick = kick - 1;
                    if (remaining == 0) {
                        break;
                    }

                    if (homeKicks[kick] == 1) {
                        ++homeGoals;
                    }

                    if (awayKicks[kick] == 1) {
                        ++awayGoals;
                    }
                }

                if (Math.abs(homeGoals - awayGoals) == 3) {
                    if (gameState == 11) {
                        recordShootoutResult(homeGoals, awayGoals);
                    }

                    GameScreen.screenState = 16;
                }
            } else if (roundIndex == 8) {
                homeGoals = 0;
                awayGoals = 0;
                kick = 4;

                while (true) {
                    int remaining = kick;
                    kick = kick - 1;
                    if (remaining == 0) {
                        break;
                    }

                    if (homeKicks[kick] == 1) {
                        ++homeGoals;
                    }

                    if (awayKicks[kick] == 1) {
                        ++awayGoals;
                    }
                }

                if (Math.abs(homeGoals - awayGoals) >= 2) {
                    if (gameState == 11) {
                        recordShootoutResult(homeGoals, awayGoals);
                    }

                    GameScreen.screenState = 16;
                }
            } else if (roundIndex == 10) {
                homeGoals = 0;
                awayGoals = 0;
                kick = 5;

                while (true) {
                    int remaining = kick;
                    kick = kick - 1;
                    if (remaining == 0) {
                        break;
                    }

                    if (homeKicks[kick] == 1) {
                        ++homeGoals;
                    }

                    if (awayKicks[kick] == 1) {
                        ++awayGoals;
                    }
                }

                if (homeGoals != awayGoals) {
                    if (gameState == 11) {
                        recordShootoutResult(homeGoals, awayGoals);
                    }

                    GameScreen.screenState = 16;
                } else {
                    // still level: start another round of five kicks
                    roundIndex = 0;
                    kick = 5;

                    while (true) {
                        int remaining = kick;
                        kick = kick - 1;
                        if (remaining == 0) {
                            break;
                        }

                        homeKicks[kick] = -1;
                        awayKicks[kick] = -1;
                    }
                }
            }
        }

    }

    /**
     * Moves the shootout winner along the bracket, as recordResult does for a match. It is reached
     * only with unequal totals, so one branch always sets the slot.
     */
    private void recordShootoutResult(int homeGoals, int awayGoals) {
        if (ownSlot == 0) {
            if (homeGoals > awayGoals) {
                bracket[4] = bracket[0];
            } else if (homeGoals < awayGoals) {
                bracket[4] = bracket[1];
            }

            ownSlot = 4;
            rivalSlot = 5;
        } else {
            if (homeGoals > awayGoals) {
                bracket[6] = bracket[4];
            } else if (homeGoals < awayGoals) {
                bracket[6] = bracket[5];
            }

            ownSlot = 6;
        }

    }

    /**
     * Draws a 15x36 box in the bottom-right corner at (114, 137), split into a home and an away
     * column and five 7-pixel rows. A goal shows the ball frame, a miss shows an X, and a kick not
     * taken shows nothing.
     */
    private void drawShootoutBoard(Graphics g) {
        g.setClip(0, 0, 132, 176);
        int width = 15;
        int height = 36;
        int x = 132 - width - 3;
        int y = 176 - height - 3 - 0;
        g.setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(16777215);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0);
        g.fillRect(x + 6 + 1, y, 1, height);
        for (int i = 0; i < height; i += 7) {
            g.fillRect(x, y + i, width, 1);
        }
        g.setColor(12582912);
        for (int i = 0; i < 5; ++i) {
            int rowY = y + i * 7 + 1;
            if (homeKicks[i] == 1) {
                ball.frames[0].drawClipped(g, x + 1, rowY);
            } else if (homeKicks[i] == 0) {
                g.setClip(0, 0, 132, 176);
                g.drawLine(x + 1, rowY, x + 6, rowY + 6 - 1);
                g.drawLine(x + 6, rowY, x + 1, rowY + 6 - 1);
            }

            if (awayKicks[i] == 1) {
                ball.frames[0].drawClipped(g, x + 6 + 2, rowY);
            } else if (awayKicks[i] == 0) {
                g.setClip(0, 0, 132, 176);
                g.drawLine(x + 6 + 2, rowY, x + 12 + 1, rowY + 6 - 1);
                g.drawLine(x + 12 + 1, rowY, x + 6 + 2, rowY + 6 - 1);
            }
        }

    }

    /**
     * State 7. Substep 0 walks the taker to the ball, and substep 1 brings a partner unless the
     * ball overlaps the side's slot 0. Substeps 2 and 3 set the wall or spread players, and 4–6
     * take the kick by keys, AI pass or AI shot.
     */
    private void updateFreeKick(int gameKeys) {
        int team = activePlayer.side;
        if (subState == 0) {
            if (activePlayer.runTo(ball.posX, ball.posY, activePlayer.speed << 1)) {
                // needsPartner is true when the ball does not overlap the side's slot 0; the
                // partner is then the next player that is not destroyed.
                boolean needsPartner = !players[0 + team * 11].overlaps(ball);
                showMessage(GameMidlet.strings[128]);
                if (needsPartner) {
                    nearestPlayers[team] = nextAvailablePlayer(activePlayer);
                    subState = 1;
                } else {
                    // The (cond ? 1 : 0) != 0 test picks 2 when the ball lies within quarterHeight
                    // + sixteenthHeight of the end line the side attacks, and 3 otherwise. With a
                    // 416 pitch those lines are y 178 for team 0 and 334 for team 1.
                    subState = (team == 0 && ball.posY < pitchOriginY + quarterHeight + sixteenthHeight << 8 || team == 1 && ball.posY > pitchOriginY + pitchHeight - (quarterHeight + sixteenthHeight) << 8
                            ? 1 : 0) != 0 ? 2 : 3;
                }
            }
        } else if (subState == 1) {
            Tank partner = nearestPlayers[team];
            // The partner stands sixteenthWidth beside the taker, toward the pitch centre, and one
            // player height behind.
            if (partner.runTo(activePlayer.posX > centerX << 8
                    ? activePlayer.posX - (sixteenthWidth << 8)
                    : activePlayer.posX + (sixteenthWidth << 8), team == 0
                    ? activePlayer.posY + activePlayer.fixedHeight : activePlayer.posY
                            - activePlayer.fixedHeight,
                    partner.speed << 1)) {
                partner.faceToward(ball.posX, ball.posY);
                subState = (team == 0 && ball.posY < pitchOriginY + quarterHeight + sixteenthHeight << 8 || team == 1 && ball.posY > pitchOriginY + pitchHeight - (quarterHeight + sixteenthHeight) << 8
                        ? 1 : 0) != 0 ? 2 : 3;
            }
        } else if (subState == 2) {
            boolean allReady = true;
            int index = playerCount;

            while (true) {
                int remaining = index;
                index = index - 1;
                if (remaining == 0) {
                    break;
                }

                Tank player = players[index];
                if (player != nearestPlayers[team] && player != activePlayer
                        && !players[index].pursue()) {
                    allReady = false;
                }
            }

            if (allReady) {
                GameScreen.clearKeys();
                // Near goal, a human taker kicks at substep 4 and an AI taker shoots at substep 6.
                subState = team == activeTeam ? 4 : 6;
            }
        } else if (subState == 3) {
            boolean allReady = true;
            int index = playerCount;

            while (true) {
                int remaining = index;
                index = index - 1;
                if (remaining == 0) {
                    break;
                }

                Tank player = players[index];
                // Away from goal, each player stops a quarter of the way from their centre spot
                // toward the ball. A centre of 200 and a ball at 280 give 200 - (-80 >> 2) = 220.
                if (player != nearestPlayers[team] && player != activePlayer
                        && !player.runTo(player.centerX
                                - (player.centerX - ball.posX >> 2),
                                player.centerY
                                        - (player.centerY - ball.posY >> 2),
                                player.speed + (player.speed >> 1))) {
                    allReady = false;
                }
            }

            if (allReady) {
                subState = team == activeTeam ? 4 : 5;
                GameScreen.clearKeys();
            }
        } else if (subState == 4) {
            selectedPlayers[activeTeam] = activePlayer;
            // The partner's kind is passed to tryTurn.
            if (activePlayer.tryTurn(gameKeys, 255, nearestPlayers[team].kind)) {
                gameState = 0;
            }
        } else if (subState == 5) {
            if (nearestPlayers[team] == null) {
                activePlayer.frameSequence = activePlayer.side == 0 ? Tank.U : Tank.D;
                activePlayer.frame = activePlayer.frameSequence[0];
                // With no partner, the AI kicks straight ahead at three times its speed, with a
                // random sideways part up to its speed.
                activePlayer.launchStraight(GameScreen.randomAbs(activePlayer.speed + 1),
                        activePlayer.side == 0 ? -((activePlayer.speed << 1) + activePlayer.speed)
                                : (activePlayer.speed << 1) + activePlayer.speed);
            } else {
                activePlayer.faceToward(nearestPlayers[team].posX,
                        nearestPlayers[team].posY);
                activePlayer.passTo(nearestPlayers[team], true);
            }

            gameState = 0;
        } else if (subState == 6) {
            // The AI shot aims somewhere within half a goal width of the home goal's x, at the
            // goal the side attacks.
            int aimX = homeGoal.posX + GameScreen.randomAbs(homeGoal.halfWidth);
            int aimY = team == 0 ? homeGoal.posY : awayGoal.posY - awayGoal.halfHeight;
            activePlayer.faceToward(aimX, aimY);
            activePlayer.launchArc(aimX, aimY, 843);
            gameState = 0;
        }

        // Holds the taker one unit off the ball: above it when facing D, DL or DR, and below it
        // otherwise.
        if (subState > 0 && activePlayer != null) {
            if (activePlayer.frameSequence != Tank.D
                    && activePlayer.frameSequence != Tank.DL
                    && activePlayer.frameSequence != Tank.DR) {
                activePlayer.posY = ball.posY + 1;
            } else {
                activePlayer.posY = ball.posY - 1;
            }
        }

        if (subState < 4) {
            moveCamera(ball.posX, ball.posY, cameraSpeed, true);
        } else {
            moveCamera(targetCameraX, targetCameraY, cameraSpeed, true);
        }

    }

    /**
     * Gives player a set piece after delay ticks. Outside a shootout this stops the ball's
     * vertical speed, makes player activePlayer and selected, and enters state 1. In states 10 and
     * 11 it only moves the shootout to phase 2.
     */
    public void passBall(Tank player, int delay) {
        // Ignored while a delay is still pending or during the post-goal pause. Shootout states 10
        // and 11 are the exception to the pause, as roundIndex counts their kicks.
        if (this.waitTicks <= 0 && (roundIndex <= 0 || gameState == 10 || gameState == 11)) {
            if (sessionType != -1) {
                resetAfterPlay();
                return;
            }

            ball.velY = 0;
            // The taker faces D for side 1 and U otherwise.
            player.frame = player.side == 1 ? Tank.D[0] : Tank.U[0];
            this.waitTicks = delay;
            player.pauseTimer = 0;
            if (gameState != 10 && gameState != 11) {
                ball.stunTimer = -20;
                excludedPlayer = null;
                subState = 0;
                cameraSpeed = 0;
                dirty = true;
                this.activePlayer = player;
                selectedPlayers[player.side] = player;
                gameState = 1;
                return;
            }

            bannerX = 2;
        }
    }

    /**
     * Starts state 7. The free kick goes to the nearest outfielder of the side that did not foul,
     * with both selections cleared.
     */
    private void startFreeKick() {
        dirty = true;
        subState = 0;
        activePlayer = findNearestPlayer(ball.posX, ball.posY, focusPlayer.side ^ 1,
                null);
        nearestPlayers[0] = null;
        nearestPlayers[1] = null;
        selectedPlayers[0] = null;
        selectedPlayers[1] = null;
        cameraSpeed = 0;
        gameState = 7;
    }

    /**
     * Starts the foul sequence of state 6 for player. A red card (cards 2) adds a strike to that
     * player's side, and the third ends the match 1–0 against it, records it and opens screen 17.
     * Otherwise the referee walks in from the right and the ball's spot is saved in targetX and
     * hitX for the restart.
     */
    public void startFoul(Tank player) {
        focusPlayer = player;
        if (player.cards == 2) {
            MainCanvas.playMusic(5);
            if (player.side == activeTeam) {
                if (++homeStrikes == 3) {
                    awayScore = 1;
                    homeScore = 0;
                    recordResult();
                    GameScreen.screenState = 17;
                    return;
                }
            } else if (++awayStrikes == 3) {
                homeScore = 1;
                awayScore = 0;
                recordResult();
                GameScreen.screenState = 17;
                return;
            }
        } else {
            MainCanvas.playMusic(4);
        }

        dirty = false;
        gameState = 6;
        // The referee starts one screen width (132 << 8) right of the player and walks in.
        referee.posX = player.posX + 33792;
        referee.posY = player.posY;
        cameraSpeed = 0;
        targetCameraX = player.posX;
        targetCameraY = player.posY;
        selectedPlayers[0] = null;
        selectedPlayers[1] = null;
        ball.targetX = ball.posX;
        ball.hitX = ball.posY;
        aimTimer = 0;
        MainCanvas.playMusic(9);
    }

    /**
     * Keeps drawList sorted by posY, largest first: a sprite goes in before the first entry it
     * lies below. The draw loops walk the list from the end, so sprites higher on the pitch are
     * painted first and lower ones overlap them. drawCount must stay below the array length. In a
     * match that is one slot per player plus the referee and the ball; in training it is the
     * players, the cones and the ball.
     */
    private void addToDrawList(AnimatedSprite sprite) {
        for (int i = 0; i < drawCount; ++i) {
            if (sprite.posY > drawList[i].posY) {
                // Entries from i onward shift right by one. With posY values 300, 200, 100, adding
                // 250 gives 300, 250, 200, 100. An equal posY is not greater, so a tie lands after
                // the existing entry.
                System.arraycopy(drawList, i, drawList, i + 1, drawCount - i);
                drawList[i] = sprite;
                ++drawCount;
                return;
            }
        }

        drawList[drawCount++] = sprite;
    }

    /**
     * Swaps two home slots in all four static tables. It must run before loadPlayers sets them to
     * null.
     */
    public static void swapStats(int a, int b) {
        String name = playerNames[0][a];
        short kick = kickRatings[0][a];
        short speed = speedRatings[0][a];
        short skill = skillRatings[0][a];
        playerNames[0][a] = playerNames[0][b];
        kickRatings[0][a] = kickRatings[0][b];
        speedRatings[0][a] = speedRatings[0][b];
        skillRatings[0][a] = skillRatings[0][b];
        playerNames[0][b] = name;
        kickRatings[0][b] = kick;
        speedRatings[0][b] = speed;
        skillRatings[0][b] = skill;
    }

    /**
     * Draws rain in screen space without camera offsets. A phase of 0 or more is a falling 1x5
     * streak, and -3 then -2 are two splash frames of 3x2 and 2x1. Drawing advances each splash
     * phase, so a splash lasts two paints and then frees the slot.
     */
    private void drawParticles(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.setColor(16777215);

        for (int i = 0; i < 38; i += 2) {
            if (particleState[i] > -1) {
                g.fillRect(particlePos[i] >> 8, particlePos[i + 1] >> 8, 1, 5);
            } else if (particleState[i] == -3) {
                particleState[i] = -2;
                g.fillRect(particlePos[i] >> 8, particlePos[i + 1] >> 8, 3, 2);
            } else if (particleState[i] == -2) {
                particleState[i] = -1;
                g.fillRect(particlePos[i] >> 8, particlePos[i + 1] >> 8, 2, 1);
            }
        }

    }

    /**
     * Moves each falling drop by its speed and starts its splash once its y passes the landing
     * limit. The spawn index advances by 2 each tick through 2, 4, ... 38 and then 0. A free slot
     * there gets a random x across the 132 width, a random landing y across the 176 height and a
     * speed of 2000–2700, about 8 pixels per tick.
     */
    private void updateParticles() {
        for (int i = 0; i < 38; i += 2) {
            if (particleState[i] == 0) {
                particlePos[i + 1] += particleState[i + 1];
                if (particlePos[i + 1] > particleLimit[i >> 1]) {
                    particleState[i] = -3;
                }
            }
        }

        if (particleIndex < 38) {
            particleIndex += 2;
        } else {
            particleIndex = 0;
        }

        if (particleState[particleIndex] == -1) {
            particlePos[particleIndex] = GameScreen.randomAbs(132) << 8;
            particlePos[particleIndex + 1] = -5;
            particleLimit[particleIndex >> 1] =
                    GameScreen.randomAbs(176) << 8;
            particleState[particleIndex] = 0;
            particleState[particleIndex + 1] =
                    2000 + GameScreen.randomAbs(700);
        }

    }

    /**
     * A static layout where the field and pitch are both w by h at origin 0. It sets the pixel
     * fractions and zones but not the fixed-point instance fields or the centre.
     */
    public static void setScreenSize(int w, int h) {
        pitchWidth = MatchScreen.fieldWidth = (short) w;
        pitchHeight = MatchScreen.fieldHeight = (short) h;
        halfWidth = pitchWidth >> 1;
        halfHeight = pitchHeight >> 1;
        quarterWidth = pitchWidth >> 2;
        quarterHeight = pitchHeight >> 2;
        eighthWidth = pitchWidth >> 3;
        eighthHeight = pitchHeight >> 3;
        sixteenthWidth = pitchWidth >> 4;
        sixteenthHeight = pitchHeight >> 4;
        thirtySecondWidth = pitchWidth >> 5;
        thirtySecondHeight = pitchHeight >> 5;
        pitchOriginY = 0;
        pitchOriginX = 0;
        buildZones();
    }

    /**
     * Sizes the field from the cell grid, with the pitch 96 pixels smaller so a 48-pixel margin
     * surrounds it. It then builds the 64x64 tile, places both goals and builds the zones. For a
     * 13x16 grid this gives a 416x512 field and a 320x416 pitch.
     */
    private void randomPitch(int cols, int rows) {
        screenCols = (short) cols;
        screenRows = (short) rows;
        MatchScreen.fieldWidth = (short) (screenCols * 32);
        MatchScreen.fieldHeight = (short) (screenRows * 32);
        fieldWidthFixed = MatchScreen.fieldWidth << 8;
        fieldHeightFixed = MatchScreen.fieldHeight << 8;
        layoutCellA = 5;
        ++layoutCellA;
        layoutCellB = 6;
        ++layoutCellB;
        pitchWidth = MatchScreen.fieldWidth - 96;
        pitchHeight = MatchScreen.fieldHeight - 96;
        pitchWidthFixed = pitchWidth << 8;
        pitchHeightFixed = pitchHeight << 8;
        halfWidth = pitchWidth >> 1;
        halfHeight = pitchHeight >> 1;
        quarterWidth = pitchWidth >> 2;
        quarterHeight = pitchHeight >> 2;
        eighthWidth = pitchWidth >> 3;
        eighthHeight = pitchHeight >> 3;
        sixteenthWidth = pitchWidth >> 4;
        sixteenthHeight = pitchHeight >> 4;
        thirtySecondWidth = pitchWidth >> 5;
        thirtySecondHeight = pitchHeight >> 5;
        spanX = halfWidth + eighthWidth;
        pitchOriginX = 48;
        pitchLeft = pitchOriginX << 8;
        pitchOriginY = 48;
        pitchTop = pitchOriginY << 8;
        pitchFarCorner = pitchLeft + pitchHeightFixed;
        centerX = pitchOriginX + halfWidth;
        centerY = pitchOriginY + halfHeight;
        centerYFixed = centerY << 8;
        // extraOption 1–3 picks tile pattern 0–2 and 0 picks one at random. Each pattern puts
        // tiles and tiles2 in a different 2x2 mix.
        int tileLayout = GameScreen.extraOption - 1;
        if (tileLayout == -1) {
            tileLayout = GameScreen.randomAbs(3);
        }

        pitchImage = Image.createImage(64, 64);
        Graphics tileGraphics = pitchImage.getGraphics();
        SpriteImage tiles = new SpriteImage("tiles.png");
        SpriteImage tiles2 = new SpriteImage("tiles2.png");
        if (tileLayout == 0) {
            tiles.drawClipped(tileGraphics, 0, 0);
            tiles.drawClipped(tileGraphics, 32, 0);
            tiles2.drawClipped(tileGraphics, 0, 32);
            tiles2.drawClipped(tileGraphics, 32, 32);
        } else if (tileLayout == 1) {
            tiles.drawClipped(tileGraphics, 0, 0);
            tiles2.drawClipped(tileGraphics, 32, 0);
            tiles.drawClipped(tileGraphics, 0, 32);
            tiles2.drawClipped(tileGraphics, 32, 32);
        } else if (tileLayout == 2) {
            tiles.drawClipped(tileGraphics, 0, 0);
            tiles2.drawClipped(tileGraphics, 32, 0);
            tiles2.drawClipped(tileGraphics, 0, 32);
            tiles.drawClipped(tileGraphics, 32, 32);
        }

        SpriteImage[] homeGoalFrames = new SpriteImage[]{new SpriteImage("g1.png")};
        SpriteImage[] awayGoalFrames = new SpriteImage[]{new SpriteImage("g2.png")};
        homeGoal = new AnimatedSprite(homeGoalFrames);
        awayGoal = new AnimatedSprite(awayGoalFrames);
        homeGoal.setSize(64, 30, 11);
        awayGoal.setSize(64, 30, 15);
        homeGoal.posX = centerX << 8;
        awayGoal.posX = centerX << 8;
        // The home goal sits on the top line and the away goal half a frame below the bottom line.
        // Both are centred on x.
        homeGoal.posY = pitchOriginY << 8;
        awayGoal.posY = pitchOriginY + pitchHeight + (awayGoal.frameHeight >> 1) << 8;
        awayGoal.padLeft = 512;
        homeGoal.padLeft = 512;
        awayGoal.padRight = 512;
        homeGoal.padRight = 512;
        // Both goals get the same top padding: half the home goal's fixed height less 768 (3 <<
        // 8).
        homeGoal.padTop = awayGoal.padTop = (homeGoal.fixedHeight >> 1) - 768;
        // The goal-area sprite starts 28 pixels left of centre and 16 above the top line.
        goalAreaX = centerX - 32 + 4;
        goalAreaY = pitchOriginY - 16;
        homeGoal.reset();
        awayGoal.reset();
        buildZones();
    }

    /**
     * Zones 1 and 2 are wide upper bands on the left and right. Zones 3 and 6 are the tall flanks,
     * 4 and 5 the central middle, 7 and 8 the lower flanks, and 9 and 10 the lower centre. Zones 0
     * and 11 are the bottom and top penalty boxes, the same rectangles drawPitchLines draws,
     * 160x78 on a 320x416 pitch.
     */
    private static void buildZones() {
        zoneBounds = new int[12][4];
        zoneBounds[1][0] = pitchOriginX;
        zoneBounds[1][1] = pitchOriginY;
        zoneBounds[1][2] = halfWidth + sixteenthWidth;
        zoneBounds[1][3] = quarterHeight;
        zoneBounds[2][0] = pitchOriginX + pitchWidth - halfWidth - sixteenthWidth;
        zoneBounds[2][1] = pitchOriginY;
        zoneBounds[2][2] = halfWidth + sixteenthWidth;
        zoneBounds[2][3] = quarterHeight;
        zoneBounds[3][0] = pitchOriginX;
        zoneBounds[3][1] = pitchOriginY + sixteenthHeight;
        zoneBounds[3][2] = quarterWidth + thirtySecondWidth;
        zoneBounds[3][3] = halfHeight + thirtySecondHeight;
        zoneBounds[6][0] = pitchOriginX + pitchWidth - (quarterWidth + thirtySecondWidth);
        zoneBounds[6][1] = pitchOriginY + sixteenthHeight;
        zoneBounds[6][2] = quarterWidth + thirtySecondWidth;
        zoneBounds[6][3] = halfHeight + thirtySecondHeight;
        zoneBounds[4][0] = pitchOriginX + quarterWidth;
        zoneBounds[4][1] = pitchOriginY + quarterHeight - eighthHeight;
        zoneBounds[4][2] = quarterWidth + thirtySecondWidth;
        zoneBounds[4][3] = halfHeight;
        zoneBounds[5][0] = pitchOriginX + pitchWidth - (halfWidth + thirtySecondWidth);
        zoneBounds[5][1] = pitchOriginY + quarterHeight - eighthHeight;
        zoneBounds[5][2] = quarterWidth + thirtySecondWidth;
        zoneBounds[5][3] = halfHeight;
        zoneBounds[7][0] = pitchOriginX;
        zoneBounds[7][1] = pitchOriginY + halfHeight + sixteenthHeight;
        zoneBounds[7][2] = quarterWidth + thirtySecondWidth;
        zoneBounds[7][3] = halfHeight - sixteenthHeight;
        zoneBounds[8][0] = pitchOriginX + pitchWidth - (quarterWidth + thirtySecondWidth);
        zoneBounds[8][1] = pitchOriginY + halfHeight + sixteenthHeight;
        zoneBounds[8][2] = quarterWidth + thirtySecondWidth;
        zoneBounds[8][3] = halfHeight - sixteenthHeight;
        zoneBounds[9][0] = pitchOriginX + quarterWidth;
        zoneBounds[9][1] = pitchOriginY + halfHeight + eighthHeight;
        zoneBounds[9][2] = quarterWidth + thirtySecondWidth;
        zoneBounds[9][3] = halfHeight - eighthHeight;
        zoneBounds[10][0] = pitchOriginX + pitchWidth - (halfWidth + thirtySecondWidth);
        zoneBounds[10][1] = pitchOriginY + halfHeight + eighthHeight;
        zoneBounds[10][2] = quarterWidth + thirtySecondWidth;
        zoneBounds[10][3] = halfHeight - eighthHeight;
        zoneBounds[0][0] = pitchOriginX + quarterWidth;
        zoneBounds[0][1] = pitchOriginY + pitchHeight - eighthHeight - sixteenthHeight;
        zoneBounds[0][2] = halfWidth;
        zoneBounds[0][3] = eighthHeight + sixteenthHeight;
        zoneBounds[11][0] = pitchOriginX + quarterWidth;
        zoneBounds[11][1] = pitchOriginY;
        zoneBounds[11][2] = halfWidth;
        zoneBounds[11][3] = eighthHeight + sixteenthHeight;
    }

    /**
     * Takes the positive scroll, so & 63 is the scroll modulo the 64-pixel tile. A scroll x of 142
     * gives 14, so columns start at -14, 50, 114 and 178. Four by four tiles cover 256 pixels,
     * enough for 132 + 63 and 176 + 63. Anchor 20 is the MIDP TOP|LEFT.
     */
    private void drawPitchTiles(Graphics g, int offsetX, int offsetY) {
        int x = offsetX & 63;
        int y = offsetY & 63;
        int drawX = -x;

        for (int col = 0; col < 4; ++col) {
            int drawY = -y;

            for (int row = 0; row < 4; ++row) {
                g.drawImage(pitchImage, drawX, drawY, 20);
                drawY += 64;
            }

            drawX += 64;
        }
    }

    /**
     * Draws the outer line, the halfway line, both penalty boxes and both goal boxes. The centre
     * ellipse spans quarterWidth by quarterHeight - sixteenthHeight and is centred on halfway: its
     * top, halfHeight - eighthHeight + thirtySecondHeight, plus half its height comes back to
     * halfHeight. Static, so other screens can draw the same pitch at any offset.
     */
    public static void drawPitchLines(Graphics g, int offsetX, int offsetY, boolean penaltyArcs) {
        g.setColor(16777215);
        g.drawRect(pitchOriginX + offsetX, pitchOriginY + offsetY,
                pitchWidth, pitchHeight);
        g.fillRect(pitchOriginX + offsetX, pitchOriginY + offsetY
                + halfHeight, pitchWidth, 1);
        g.drawRect(pitchOriginX + offsetX + quarterWidth,
                pitchOriginY + offsetY, halfWidth, eighthHeight
                        + sixteenthHeight);
        g.drawRect(pitchOriginX + offsetX + quarterWidth, pitchOriginY
                + offsetY + pitchHeight - eighthHeight - sixteenthHeight,
                halfWidth, eighthHeight + sixteenthHeight);
        g.drawRect(pitchOriginX + offsetX + quarterWidth + eighthWidth,
                pitchOriginY + offsetY, quarterWidth, sixteenthHeight);
        g.drawRect(pitchOriginX + offsetX + quarterWidth + eighthWidth,
                pitchOriginY + offsetY + pitchHeight - sixteenthHeight,
                quarterWidth, sixteenthHeight);
        g.drawArc(pitchOriginX + offsetX + quarterWidth + eighthWidth,
                pitchOriginY + offsetY + halfHeight - eighthHeight
                        + thirtySecondHeight, quarterWidth, quarterHeight
                        - sixteenthHeight, 0, 360);
        // MIDP measures arc angles counter-clockwise from three o'clock. So 180, 180 is the lower
        // half, the arc below the top box, and 0, 180 is the upper half above the bottom box. Each
        // corner arc is the quarter that lies inside the pitch.
        if (penaltyArcs) {
            g.drawArc(pitchOriginX + offsetX + quarterWidth + eighthWidth
                    + thirtySecondWidth, pitchOriginY + offsetY + eighthHeight
                    + thirtySecondHeight, quarterWidth - sixteenthWidth,
                    sixteenthHeight, 180, 180);
            g.drawArc(pitchOriginX + offsetX + quarterWidth + eighthWidth
                    + thirtySecondWidth, pitchOriginY + offsetY + pitchHeight
                    - quarterHeight + thirtySecondHeight, quarterWidth
                    - sixteenthWidth, sixteenthHeight, 0, 180);
            g.drawArc(pitchOriginX + offsetX - thirtySecondWidth, pitchOriginY
                    + offsetY - thirtySecondWidth, sixteenthWidth,
                    sixteenthWidth, 270, 90);
            g.drawArc(pitchOriginX + offsetX + pitchWidth - thirtySecondWidth,
                    pitchOriginY + offsetY - thirtySecondWidth, sixteenthWidth,
                    sixteenthWidth, 180, 90);
            g.drawArc(pitchOriginX + offsetX - thirtySecondWidth, pitchOriginY
                    + offsetY + pitchHeight - thirtySecondWidth,
                    sixteenthWidth, sixteenthWidth, 0, 90);
            g.drawArc(pitchOriginX + offsetX + pitchWidth - thirtySecondWidth,
                    pitchOriginY + offsetY + pitchHeight - thirtySecondWidth,
                    sixteenthWidth, sixteenthWidth, 90, 90);
        }

    }

    /**
     * The banner row repeats every 128 pixels across the field: the top row while the scroll is 18
     * or less, and the bottom row once the view's bottom reaches bottomBannerY. Corner flags are
     * drawn along the top line when the view reaches above the pitch, or along the bottom line
     * when it is near the bottom.
     */
    private void drawPitchEdges(Graphics g, int offsetX, int offsetY) {
        if (-offsetY <= 18) {
            for (int x = 0; x < MatchScreen.fieldWidth; x += 128) {
                bannerSprites[0].drawClippedCopy(g, x + offsetX, 2 + offsetY);
            }
        } else if (-offsetY + 176 >= bottomBannerY) {
            for (int x = 0; x < MatchScreen.fieldWidth; x += 128) {
                bannerSprites[1].drawClippedCopy(g, x + offsetX, bottomBannerY + offsetY);
            }
        }

        if (-offsetY < pitchOriginY) {
            cornerFlag.drawClipped(g, pitchOriginX + offsetX - cornerFlag.width + 1, pitchOriginY + offsetY - cornerFlag.height);
            cornerFlag.drawClipped(g, pitchOriginX + offsetX - cornerFlag.width + pitchWidth + 1, pitchOriginY + offsetY - cornerFlag.height);
        } else if (-offsetY > pitchOriginY + pitchHeight - 176 - cornerFlag.height) {
            cornerFlag.drawClipped(g, pitchOriginX + offsetX - cornerFlag.width + 1, pitchOriginY + offsetY - cornerFlag.height + pitchHeight);
            cornerFlag.drawClipped(g, pitchOriginX + offsetX - cornerFlag.width + pitchWidth + 1, pitchOriginY + offsetY - cornerFlag.height + pitchHeight);
        }

    }

    /**
     * Drops the rain arrays and the static zone and font tables. buildZones and loadFont must run
     * again before anything reads those tables.
     */
    public void releaseResources() {
        particleState = null;
        particleLimit = null;
        particlePos = null;
        zoneBounds = null;
        fontGlyphs = null;
    }
}
