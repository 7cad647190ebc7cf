/*
 * Plays target-practice rounds through the Phone helper, round after round, until the game reaches
 * screen state 25, where the test enters a name. It then checks that the last round's total became
 * the best score and that a score was submitted. It reads the FF0 record field by field to find
 * the score and name, and checks that a restart reloads both from it. The shoot method plays one
 * round: it nudges the ball toward the ring centre and checks each shot's points against the ring
 * distances.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: target practice, its scoring and the best score kept in FF0. */
public class PracticeTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test(timeout = 300000)
    public void newBestIsNamedAndKeptInFF0() throws Exception {
        int total = 0;
        while (GameScreen.screenState != 25) {
            Phone.waitFor(0, 10000);
            // Main menu item 4; with the JAD's online setting it lists high score first.
            Phone.press(Phone.SOFT_RIGHT);
            Phone.choose(4);
            Phone.choose(0);
            Phone.waitFor(13, 5000);
            // The practice is identified by its title string before FIRE starts it.
            assertEquals(GameMidlet.strings[94], Phone.get(Phone.screen(), "menuTitle"));
            Phone.press(Phone.FIRE);
            Phone.waitFor(1, 10000);
            total = shoot(Phone.match());
        }
        assertTrue(total > 0);
        // The loop only exits after a round ends in state 25, so the total it checks is that last
        // round's total.
        assertEquals(total, MatchScreen.bestScore);
        assertTrue(GameScreen.scoreSubmitted);
        Phone.enterText("Tester");
        Phone.waitFor(0, 10000);
        assertEquals("Tester", MatchScreen.defaultPlayerName);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.exit();
        DataInputStream saved = Phone.record("FF0");
        // The record's fields have to be read in order: two booleans and three ints come before
        // the best score, and the name and a boolean follow it.
        saved.readBoolean();
        saved.readBoolean();
        saved.readInt();
        saved.readInt();
        saved.readInt();
        assertEquals(total, saved.readInt());
        assertEquals("Tester", saved.readUTF());
        assertTrue(saved.readBoolean());
        // A new start loads the best score and name from FF0.
        MatchScreen.bestScore = 0;
        MatchScreen.defaultPlayerName = "";
        Phone.restart();
        assertEquals(total, MatchScreen.bestScore);
        assertEquals("Tester", MatchScreen.defaultPlayerName);
    }

    /**
     * Takes every shot of a practice, steering the ball toward the rings, and checks each score
     * against the rings: radius 1/8, 3/32, 1/16 and 1/32 of the pitch width give 1, 3, 5 and 10
     * points, and a 10 keeps the shot. Returns the total.
     */
    private static int shoot(MatchScreen match) throws Exception {
        Ball ball = (Ball) Phone.get(match, "ball");
        int lastState = -1;
        while (GameScreen.screenState == 1) {
            int state = (Integer) Phone.get(match, "subState");
            // The shot count is taken before the shot so the check at the end of this branch can
            // tell whether a 10 gave the shot back.
            int shots = match.bannerX;
            if (state == -1 || state == 0) {
                Phone.press(Phone.FIRE);
            } else if (state == 1) {
                // The ring centre is shifted left 8 bits to the same scale as ball.posX; each pass
                // sends one short key press toward it.
                int ringX = ((Integer) Phone.get(match, "targetBaseX") + MatchScreen.eighthWidth) << 8;
                Phone.screen().keyPressed(ball.posX < ringX ? Phone.RIGHT : Phone.LEFT);
                Thread.sleep(60);
                Phone.screen().keyReleased(ball.posX < ringX ? Phone.RIGHT : Phone.LEFT);
            } else if ((state == 3 || state == 4) && lastState != state) {
                int dx = ball.targetX - ((Integer) Phone.get(match, "targetBaseX") + MatchScreen.eighthWidth);
                int dy = ball.hitX - ((Integer) Phone.get(match, "coneIndex") + MatchScreen.eighthWidth);
                int d2 = dx * dx + dy * dy;
                // With widths of 8, 16 and 32 for the thirty-second, sixteenth and eighth, d2 =
                // 100 is within 16² = 256 and gives 5, and d2 = 400 is within 24² = 576 and gives
                // 3.
                int expected = d2 <= square(MatchScreen.thirtySecondWidth) ? 10
                        : d2 <= square(MatchScreen.sixteenthWidth) ? 5
                        : d2 <= square(MatchScreen.sixteenthWidth + MatchScreen.thirtySecondWidth) ? 3
                        : d2 <= square(MatchScreen.eighthWidth) ? 1 : 0;
                // State 4 follows a 10 and state 3 follows any other score; only the second case
                // stores the shot's points in awayScore.
                assertEquals(expected == 10 ? 4 : 3, state);
                if (expected != 10) {
                    assertEquals(expected, Phone.get(match, "awayScore"));
                }
                // The test waits for the state to change so that the shot count is read after the
                // game has updated it.
                while (GameScreen.screenState == 1 && (Integer) Phone.get(match, "subState") == state) {
                    Thread.sleep(10);
                }
                assertFalse(GameScreen.screenState == 1 && expected == 10 && match.bannerX != shots);
            }
            lastState = state;
            Thread.sleep(10);
        }
        // homeScore holds the round's running total.
        return (Integer) Phone.get(match, "homeScore");
    }

    private static int square(int x) {
        return x * x;
    }
}
