import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6 and 7: the training drills and the penalty shootout. */
public class TrainingTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // Controls 2: the player runs while a key is held.
        Phone.choose(5);
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.SOFT_RIGHT);
    }

    @Before
    public void toTrainingMenu() throws Exception {
        Phone.waitFor(0, 10000);
        assertTrue(GameScreen.secondPlayer);
        // Back leaves the training menu for the main menu, whose item 2 opens it.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(2);
    }

    /** Lets go of the keys; the drill has ended by itself and shows the training menu. */
    private void backOnTheTrainingMenu() throws Exception {
        Phone.steer(new AnimatedSprite(null), 0, 0);
        Phone.waitFor(0, 10000);
        assertEquals(GameMidlet.strings[80], Phone.get(Phone.screen(), "currentMenu", 0));
    }

    @Test(timeout = 120000)
    public void dribblingEndsWhenEveryConeIsPassedOnAlternateSides() throws Exception {
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor(1, 10000);
        MatchScreen match = Phone.match();
        AnimatedSprite[] cones = (AnimatedSprite[]) Phone.get(match, "cones");
        Ball ball = (Ball) Phone.get(match, "ball");
        while (GameScreen.screenState == 1) {
            Tank me = match.players[0];
            int cone = (Integer) Phone.get(match, "coneIndex");
            // The ball goes left of odd cones (7 is first) and right of even ones, as the drill asks.
            int side = cone < 0 || (cone & 1) != 0 ? -1 : 1;
            // The ball runs with the player: zigzag so that it crosses each cone's row on its side.
            if (Math.abs(me.posX - ball.posX) > 2048 || me.posY < ball.posY || me.posY > ball.posY + 4096) {
                Phone.steer(me, ball.posX, ball.posY + 512);
            } else {
                int aimX = cones[0].posX + side * 2560;
                Phone.steer(me, aimX, me.posY - Math.max(Math.abs(aimX - me.posX), 2048));
            }
            Thread.sleep(20);
        }
        backOnTheTrainingMenu();
    }

    @Test(timeout = 180000)
    public void tacklingEndsWithATackleOnTheBall() throws Exception {
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.waitFor(1, 10000);
        MatchScreen match = Phone.match();
        Ball ball = (Ball) Phone.get(match, "ball");
        while (GameScreen.screenState == 1) {
            Tank me = match.players[0];
            Phone.steer(me, ball.posX, ball.posY);
            if (Math.abs(me.posX - ball.posX) + Math.abs(me.posY - ball.posY) < 4096 && !me.ramming) {
                Phone.screen().keyPressed(Phone.FIRE);
                Phone.screen().keyReleased(Phone.FIRE);
            }
            Thread.sleep(20);
        }
        backOnTheTrainingMenu();
    }

    @Test(timeout = 60000)
    public void freePlayFieldsTheWholeTeamUntilQuit() throws Exception {
        Phone.choose(2);
        Phone.waitFor(13, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(1, 10000);
        assertEquals(11, Phone.match().players.length);
        Thread.sleep(2000);
        Phone.quitMatch();
    }

    @Test(timeout = 300000)
    public void penaltyShootoutIsPlayedUntilOneSideLeads() throws Exception {
        Phone.choose(3);
        Phone.waitFor(3, 5000);
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.waitFor(1, 10000);
        assertEquals(10, MatchScreen.gameMode);
        Phone.playUntilOver(280000);
        Phone.waitFor(11, 10000);
        GameScreen screen = Phone.screen();
        int home = goals(screen.leftNames);
        int away = goals(screen.rightNames);
        assertNotEquals(home, away);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0, 5000);
    }

    private static int goals(Vector names) {
        int goals = 0;
        for (int i = 1; i < names.size(); i++) {
            if (((String) names.elementAt(i)).endsWith(GameMidlet.strings[122])) {
                goals++;
            }
        }
        return goals;
    }
}
