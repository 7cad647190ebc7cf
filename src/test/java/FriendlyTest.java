import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2, 3 and 4: a friendly match, the formation board and the pause menu. */
public class FriendlyTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Main menu, team grid (team 0, then team 1 in its other kit), rules menu with length 2. */
    @Before
    public void setUpFriendly() throws Exception {
        Phone.waitFor(0, 10000);
        Phone.choose(0);
        Phone.waitFor(2, 5000);
        Phone.press(Phone.FIRE, Phone.ZERO, Phone.FIRE, Phone.FIRE);
        Phone.waitFor(7, 5000);
        Phone.chooseLength(2);
    }

    @Test(timeout = 480000)
    public void friendlyIsPlayedToTheResult() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor(1, 10000);
        assertEquals(0, MatchScreen.gameMode);
        assertTrue((Boolean) Phone.get(Phone.screen(), "sameTeam"));
        // The flag of the score bar is copied out of the flag sheet at the tile's size.
        SpriteImage flag = (SpriteImage) Phone.get(Phone.match(), "homeFlag");
        assertEquals(flag.width, ((Image) Phone.get(flag, "image")).getWidth());
        Phone.playUntilOver(420000);
        Phone.waitFor(11, 10000);
        GameScreen screen = Phone.screen();
        if (Phone.get(screen, "menuTitle") == GameMidlet.strings[119]) {
            // The result: "team score", a line a goal ("scorer, minute"); the left list ends blank.
            checkSide(screen.leftNames, "Argentina", 2);
            checkSide(screen.rightNames, "Brazil", 1);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(0, 5000);
    }

    private static void checkSide(Vector names, String team, int extraLines) {
        String head = (String) names.elementAt(0);
        assertTrue(head, head.startsWith(team + " "));
        int goals = Integer.parseInt(head.substring(team.length() + 1));
        assertEquals(goals, names.size() - extraLines);
        for (int i = 1; i <= goals; i++) {
            String goal = (String) names.elementAt(i);
            int minute = Integer.parseInt(goal.substring(goal.lastIndexOf(", ") + 2));
            assertTrue(goal, minute >= 0 && minute <= 90);
        }
    }

    @Test(timeout = 120000)
    public void formationSwapIsWhatTheMatchPlays() throws Exception {
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(6, 5000);
        String[] names = (String[]) MatchScreen.playerNames[0].clone();
        // The board's menu: next, previous, swap, reset. Cell 0, the keeper, can't be swapped.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(names[0], MatchScreen.playerNames[0][0]);
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(names[2], MatchScreen.playerNames[0][1]);
        assertEquals(names[1], MatchScreen.playerNames[0][2]);
        awaitDrag();
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(names[1], MatchScreen.playerNames[0][1]);
        // Cell 2 is now the marked one: swap it with cell 3, then kick off.
        Phone.press(Phone.UP, Phone.FIRE, Phone.FIRE);
        assertEquals(names[3], MatchScreen.playerNames[0][2]);
        awaitDrag();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(7, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(1, 10000);
        Tank[] players = Phone.match().players;
        assertEquals(names[3], players[2].name);
        assertEquals(names[2], players[3].name);
        assertEquals(names[1], players[1].name);
        Phone.quitMatch();
    }

    private static void awaitDrag() throws Exception {
        while ((Boolean) Phone.get(Phone.screen(), "dragging")) {
            Thread.sleep(50);
        }
    }

    @Test(timeout = 120000)
    public void pauseMenuShowsOverTheMatchAndBackResumes() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor(1, 10000);
        MatchScreen match = Phone.match();
        Thread.sleep(1000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(14, 5000);
        boolean music = MainCanvas.musicEnabled;
        boolean controls = GameScreen.secondPlayer;
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(!music, MainCanvas.musicEnabled);
        assertEquals(!controls, GameScreen.secondPlayer);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(15, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(14, 5000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(1, 5000);
        assertSame(match, Phone.match());
        Phone.quitMatch();
        assertEquals(0, MatchScreen.gameMode);
        assertNotSame(match, Phone.match());
    }

    /**
     * Plays the home side by keys (controls 2): dribbles the ball over the side line, then over
     * its own goal line beside the goal, then charges opponents until one is fouled. The throw-in,
     * the corner and the free kick (or penalty) are each taken, and open play goes on after them.
     */
    @Test(timeout = 420000)
    public void throwInCornerAndFreeKickAreTakenAndPlayGoesOn() throws Exception {
        Phone.chooseLength(10);
        Phone.press(Phone.FIRE);
        Phone.waitFor(1, 10000);
        MatchScreen match = Phone.match();
        while (!GameScreen.secondPlayer) {
            Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE, Phone.SOFT_RIGHT);
            Phone.waitFor(1, 5000);
        }
        Ball ball = (Ball) Phone.get(match, "ball");
        List<Integer> taken = new ArrayList<Integer>();
        int last = 0;
        String booked = null;
        for (int tick = 0; taken.size() < 3; tick++) {
            int state = match.gameState;
            if (state == 0 && (last == 2 || last == 3 || last == 7 || last == 8) && !taken.contains(last == 8 ? 7 : last)) {
                taken.add(last == 8 ? 7 : last);
            }
            if (state == 6 && (Integer) Phone.get(match, "aimTimer") > 1) {
                // The referee has reached the fouler and shows his name.
                booked = (String) Phone.get(match, "messageText");
            }
            last = state;
            Tank me = match.selectedPlayers[match.activeTeam];
            if (state != 0 || me == null) {
                Phone.steer(new AnimatedSprite(null), 0, 0);
                if (tick % 12 == 0) {
                    Phone.screen().keyPressed(me == null && state == 0 ? Phone.ZERO : Phone.FIRE);
                    Thread.sleep(90);
                    Phone.screen().keyReleased(me == null && state == 0 ? Phone.ZERO : Phone.FIRE);
                }
            } else if (!taken.contains(7) && taken.size() == 2 || taken.size() < 2 && match.activePlayer != me) {
                // Runs at the ball, or at the nearest opponent, and charges when close.
                Tank target = match.findNearestPlayer(me.posX, me.posY, me.side ^ 1, match.activePlayer);
                int x = taken.size() == 2 ? target.posX : ball.posX;
                int y = taken.size() == 2 ? target.posY : ball.posY;
                Phone.steer(me, x, y);
                if (taken.size() == 2 && Math.abs(me.posX - x) + Math.abs(me.posY - y) < 4096 && tick % 4 == 0) {
                    Phone.screen().keyPressed(Phone.FIRE);
                    Phone.screen().keyReleased(Phone.FIRE);
                }
            } else {
                // With the ball: out over the left side line, or over its own goal line.
                int ownLine = me.side == 0 ? match.pitchTop + match.pitchHeightFixed + 4096 : match.pitchTop - 4096;
                Phone.steer(me, match.pitchLeft - 4096, taken.contains(2) ? ownLine : me.posY);
            }
            Thread.sleep(20);
        }
        Phone.steer(new AnimatedSprite(null), 0, 0);
        assertEquals(new TreeSet<Integer>(Arrays.asList(2, 3, 7)), new TreeSet<Integer>(taken));
        // The booked player, on either side, is named.
        List<String> names = new ArrayList<String>();
        for (Tank player : match.players) {
            names.add(player.name);
        }
        assertTrue(booked, names.contains(booked));
        Phone.quitMatch();
    }
}
