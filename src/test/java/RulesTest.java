/*
 * Calls GameScreen and MatchScreen directly once the game has started and exited. The tests cover
 * the key queue, reading archive entries, recolouring the player sheet (with a check of the PLTE
 * chunk and its CRC), the group and bracket draws, and a keeper catching a shootout kick. The
 * private loadTeamPage is reached through reflection. The shared static teamData is saved and
 * restored so that later tests see the same table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called directly once the frame loop has ended. */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // Exiting first keeps the frame loop from changing static state while the tests call in
        // directly.
        Phone.exit();
    }

    @Test
    public void keyQueueKeepsTheTwoNewestAndEmptiesOnAMatch() {
        // Clearing first means keys left over from start-up can't match.
        GameScreen.clearKeys();
        assertFalse(GameScreen.consumeKey(2));
        // After three pushes only 4 and 8 are kept, so 2 no longer matches; consuming 8 empties
        // the queue, so 4 fails as well.
        GameScreen.pushKey(2);
        GameScreen.pushKey(4);
        GameScreen.pushKey(8);
        assertFalse(GameScreen.consumeKey(2));
        assertTrue(GameScreen.consumeKey(8));
        assertFalse(GameScreen.consumeKey(4));
        // Wrapping past the third slot.
        GameScreen.pushKey(16);
        GameScreen.pushKey(32);
        GameScreen.pushKey(64);
        GameScreen.pushKey(128);
        assertTrue(GameScreen.consumeKey(128));
    }

    @Test
    public void archiveEntriesReadAliveForwardBackwardAndAcrossArchives() {
        // Each read looks in the archive opened last.
        GameScreen.openResource("/res.bin");
        byte[] tiles = GameScreen.readResource("tiles.png");
        byte[] sin = GameScreen.readResource("SIN");
        assertNotNull(tiles);
        // One byte per degree from 0 to 89, rounded from 127·sin; for example, 30° gives 127·0.5 =
        // 63.5, which rounds to 64.
        assertEquals(90, sin.length);
        for (int d = 0; d < 90; d++) {
            assertEquals(Math.round(127 * Math.sin(Math.toRadians(d))), sin[d]);
        }
        // A second read of an earlier entry gives the same bytes.
        assertArrayEquals(tiles, GameScreen.readResource("tiles.png"));
        assertNull(GameScreen.readResource("none"));
        GameScreen.openResource("/gui.bin");
        // The first byte of ti.bin is 24; once gui.bin is open, SIN from res.bin is no longer
        // found.
        assertEquals(24, GameScreen.readResource("ti.bin")[0]);
        assertNull(GameScreen.readResource("SIN"));
    }

    @Test
    public void patchImageRecoloursTheKitAndKeepsThePngValid() throws Exception {
        GameScreen.openResource("/res.bin");
        byte[] sheet = GameScreen.readResource("pl.png");
        int[] team = GameScreen.teamData[7];
        // Sides 0 and 2 pick the two kits: team[side] is the main colour, team[1 + side] the
        // colour that is shaded, and team[4] the one shared colour.
        for (int side = 0; side <= 2; side += 2) {
            byte[] png = GameScreen.patchImage(sheet.clone(), 7, side);
            assertNotNull(ImageIO.read(new ByteArrayInputStream(png)));
            // at points just past the four type bytes, at the palette data; the chunk length is
            // the big-endian int eight bytes before it.
            int at = indexOf(png, "PLTE") + 4;
            int length = (png[at - 8] & 255) << 24 | (png[at - 7] & 255) << 16 | (png[at - 6] & 255) << 8 | png[at - 5] & 255;
            Set<Integer> colours = new HashSet<Integer>();
            // Each palette entry is three bytes, R, G and B.
            for (int p = at; p < at + length; p += 3) {
                colours.add((png[p] & 255) << 16 | (png[p + 1] & 255) << 8 | png[p + 2] & 255);
            }
            int b = team[1 + side];
            int shaded = threeQuarters(b >> 16) << 16 | threeQuarters(b >> 8) << 8 | threeQuarters(b);
            assertTrue(colours.contains(team[side]));
            assertTrue(colours.contains(team[4]));
            assertTrue(colours.contains(shaded));
            CRC32 crc = new CRC32();
            // The PNG chunk CRC covers the type and data, so it starts four bytes before at; the
            // stored CRC follows the data.
            crc.update(png, at - 4, length + 4);
            int stored = (png[at + length] & 255) << 24 | (png[at + length + 1] & 255) << 16
                    | (png[at + length + 2] & 255) << 8 | png[at + length + 3] & 255;
            // getValue returns an unsigned long, so it is cast to int to compare with the signed
            // int that was read.
            assertEquals((int) crc.getValue(), stored);
        }
    }

    private static int threeQuarters(int channel) {
        // Each quarter is taken separately and truncated: 200 gives 100 + 50 = 150, and 255 gives
        // 127 + 63 = 190.
        return ((channel & 255) >> 1) + ((channel & 255) >> 2);
    }

    private static int indexOf(byte[] data, String type) {
        // Returns the first offset where the four bytes read as the type, or -1.
        for (int i = 0; i < data.length - 4; i++) {
            if (new String(data, i, 4).equals(type)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void groupDrawAndBracketHoldDistinctTeams() {
        // Fifty rounds check the rules over many draws.
        for (int round = 0; round < 50; round++) {
            MatchScreen.initStatsTable();
            MatchScreen.drawGroup(7);
            // The rival is one of the three rows after the player's own.
            assertTrue(MatchScreen.rivalSlot >= 1 && MatchScreen.rivalSlot <= 3);
            Set<Short> group = new HashSet<Short>();
            for (int row = 0; row < 4; row++) {
                short teamId = MatchScreen.groupTable[row][0];
                // add returns false on a repeat, so the four ids are distinct and within 0 to 23.
                assertTrue(teamId >= 0 && teamId < 24 && group.add(teamId));
                // Only the first row, team 7, is marked selected, and no row has points yet.
                assertEquals(row == 0 ? 1 : 0, MatchScreen.groupTable[row][MatchScreen.COL_SELECTED]);
                assertEquals(0, MatchScreen.groupTable[row][MatchScreen.COL_POINTS]);
            }
            assertEquals(7, MatchScreen.groupTable[0][0]);
            MatchScreen.drawBracket();
            assertEquals(7, MatchScreen.bracket[0]);
            Set<Short> bracket = new HashSet<Short>();
            bracket.add((short) 7);
            for (int slot = 1; slot < 4; slot++) {
                short teamId = MatchScreen.bracket[slot];
                // Slots 1 to 3 hold three more distinct teams, none of them drawn into the group.
                assertTrue(teamId >= 0 && teamId < 24 && !group.contains(teamId) && bracket.add(teamId));
            }
            for (int slot = 4; slot < 7; slot++) {
                // Slots 4 to 6 are empty, marked -1.
                assertEquals(-1, MatchScreen.bracket[slot]);
            }
        }
    }

    /**
     * A keeper who catches a shootout kick ends it, whether the ball comes low (he holds it) or
     * higher (he hands it on), in the training shootout (state 10) and after the first kick of the
     * cup's (state 11). The board is built as startMatch builds it and ticked by hand.
     */
    @Test
    public void keeperWhoCatchesAShootoutKickEndsIt() throws Exception {
        Method loadTeamPage = GameScreen.class.getDeclaredMethod("loadTeamPage", int.class, int.class);
        loadTeamPage.setAccessible(true);
        // The table is put back before each state and at the end, so each pass and any later test
        // sees the original.
        int[][] teams = GameScreen.teamData;
        for (int state = 10; state <= 11; state++) {
            GameScreen.teamData = teams;
            GameScreen.openResource("/res.bin");
            Phone.screen().pieceImageBytes = GameScreen.readResource("pl.png");
            loadTeamPage.invoke(Phone.screen(), 0, 0);
            loadTeamPage.invoke(Phone.screen(), 1, 1);
            MatchScreen board = new MatchScreen(Phone.screen(), 0, 1, 0, 0, 10, 0);
            board.gameState = state;
            // roundIndex is 0 for training and 1 for the cup.
            board.roundIndex = state - 10;
            // The first tick sets the kick up: the ball on the spot, the keeper on his line.
            board.update(0);
            // bannerX counts the kicks: 1 once the first is set up.
            assertEquals(1, board.bannerX);
            // The keeper is player 11 in training and player 0 in the cup.
            Tank keeper = board.players[state == 10 ? 11 : 0];
            Ball ball = (Ball) Phone.get(board, "ball");
            // Putting the ball on the keeper makes the next onHit a catch.
            ball.posX = keeper.posX;
            ball.posY = keeper.posY;
            // Low in the training shootout, at his chest in the cup's.
            ball.offsetY = state == 10 ? 0 : -keeper.halfHeight;
            keeper.onHit(0);
            if (state == 11) {
                // In the cup the kick counts as ended as soon as the ball is caught.
                assertEquals(2, board.bannerX);
            }
            // Up to 20 more ticks let the keeper finish handling the ball without risking an
            // endless loop.
            for (int tick = 0; tick < 20 && keeper.rotateState != 0; tick++) {
                keeper.onHit(0);
            }
            assertEquals(0, keeper.rotateState);
            // bannerX reaching 2 shows the kick has ended in both modes.
            assertEquals(2, board.bannerX);
        }
        GameScreen.teamData = teams;
    }
}
