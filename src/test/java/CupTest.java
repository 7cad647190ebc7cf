import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: the cup, from the group draw through its table to the knockout bracket. */
public class CupTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Before
    public void toMainMenu() throws Exception {
        Phone.waitFor(0, 10000);
    }

    @Test(timeout = 480000)
    public void newCupDrawsAGroupAndTheFirstMatchUpdatesTheSortedTable() throws Exception {
        Phone.choose(1);
        Phone.waitFor(9, 5000);
        // New cup, pick team 0 (its opponents are drawn), then redraw the group.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertGroupOf(0);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertGroupOf(0);
        int rival = MatchScreen.groupTable[MatchScreen.rivalSlot][0];
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.chooseLength(2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(1, 10000);
        assertEquals(12, MatchScreen.gameMode);
        Phone.playUntilOver(420000);
        Phone.waitFor(11, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(9, 5000);
        // Both group matches are in: every team has played once, and the rows are sorted.
        short[][] table = MatchScreen.groupTable;
        int points = 0;
        for (int row = 0; row < 4; row++) {
            assertEquals(1, table[row][MatchScreen.COL_GAMES]);
            points += table[row][MatchScreen.COL_POINTS];
            if (row > 0) {
                assertTrue(table[row - 1][MatchScreen.COL_POINTS] >= table[row][MatchScreen.COL_POINTS]);
            }
            boolean played = table[row][0] == 0 || table[row][0] == rival;
            assertEquals(played ? 1 : 0, table[row][MatchScreen.COL_SELECTED]);
        }
        assertTrue(points >= 4 && points <= 6);
        assertEquals(0, table[MatchScreen.ownSlot][0]);
        // The table is saved in FF2 for "continue": rows 3 to 0, columns 6 to 0.
        DataInputStream saved = Phone.record("FF2");
        assertFalse(saved.readBoolean());
        for (int row = 4; row-- != 0;) {
            for (int col = 7; col-- != 0;) {
                assertEquals(table[row][col], saved.readShort());
            }
        }
        assertEquals(MatchScreen.ownSlot, saved.readInt());
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(0, 5000);
    }

    private static void assertGroupOf(int team) {
        Set<Short> teams = new HashSet<Short>();
        for (int row = 0; row < 4; row++) {
            assertTrue(teams.add(MatchScreen.groupTable[row][0]));
            assertTrue(MatchScreen.groupTable[row][0] >= 0 && MatchScreen.groupTable[row][0] < 24);
        }
        assertEquals(team, MatchScreen.groupTable[0][0]);
    }

    /** A group after three matches each: team, P, W, D, L, points, played flag per row. */
    private static final int[][] GROUP = { { 5, 3, 3, 0, 0, 9, 1 }, { 6, 3, 1, 1, 1, 4, 1 }, { 7, 3, 1, 0, 2, 3, 1 },
            { 8, 3, 0, 1, 2, 1, 1 } };

    /** Continues the saved group from the cup menu and asks for the next match. */
    private static void continueGroup(int ownSlot) throws Exception {
        Phone.writeGroup(GROUP, ownSlot);
        Phone.choose(1);
        Phone.waitFor(9, 5000);
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
    }

    @Test(timeout = 480000)
    public void continuedGroupWinnerQualifiesAndPlaysTheSemiFinal() throws Exception {
        continueGroup(0);
        Phone.waitFor(10, 5000);
        short[] bracket = MatchScreen.bracket;
        assertEquals(5, bracket[0]);
        Set<Short> teams = new HashSet<Short>();
        for (int slot = 0; slot < 4; slot++) {
            assertTrue(teams.add(bracket[slot]));
            assertTrue(slot == 0 || bracket[slot] > 8 || bracket[slot] < 5);
        }
        assertEquals(-1, bracket[4]);
        assertTrue(Phone.record("FF2").readBoolean());
        Phone.press(Phone.FIRE);
        Phone.chooseLength(2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(1, 10000);
        Phone.playUntilOver(480000);
        Phone.waitFor(11, 10000);
        Phone.press(Phone.FIRE);
        // A draw went to penalties: either way one of the pair is through, with a rival for the final.
        assertTrue(bracket[4] == bracket[0] || bracket[4] == bracket[1]);
        assertTrue(bracket[5] == bracket[2] || bracket[5] == bracket[3]);
        if (bracket[4] == bracket[0]) {
            Phone.waitFor(10, 5000);
            DataInputStream saved = Phone.record("FF2");
            assertTrue(saved.readBoolean());
            for (int slot = 7; slot-- != 0;) {
                assertEquals(bracket[slot], saved.readShort());
            }
            assertEquals(4, saved.readInt());
            Phone.press(Phone.SOFT_RIGHT);
        } else {
            Phone.waitFor(0, 5000);
            assertNull(Phone.record("FF2"));
        }
    }

    @Test(timeout = 60000)
    public void lastInTheGroupIsKnockedOut() throws Exception {
        continueGroup(3);
        assertEquals(GameMidlet.strings[102], Phone.get(Phone.screen(), "menuTitle"));
        assertNull(Phone.record("FF2"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(0, 5000);
    }
}
