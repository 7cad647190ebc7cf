import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: the team editor, FF1, and team 23 where it plays. */
public class EditorTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test(timeout = 120000)
    public void editedTeamIsSavedInFF1AndPlaysAsEdited() throws Exception {
        Phone.choose(3);
        Phone.waitFor(4, 5000);
        // Colour A twice and colour B once (both palette entry 2, green), skin once (entry 1).
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.enterText("Rovers");
        Phone.waitFor(4, 5000);
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.enterText("Keeper Kim");
        Phone.waitFor(4, 5000);
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        Phone.waitFor(0, 5000);
        DataInputStream saved = Phone.record("FF1");
        assertEquals("Rovers", saved.readUTF());
        for (int i = 10; i-- != 0;) {
            saved.readUTF();
        }
        assertEquals("Keeper Kim", saved.readUTF());
        int[] colours = { 0x00C000, 0x00C000, 0, 0, 0x94613C };
        for (int i = 5; i-- != 0;) {
            int colour = saved.readInt();
            if (colours[i] != 0) {
                assertEquals(colours[i], colour);
            }
        }
        // A cup that team 23 continues: its next group match fields the edited team.
        Phone.writeGroup(new int[][] { { 23, 1, 1, 0, 0, 3, 1 }, { 4, 1, 0, 0, 1, 0, 1 }, { 9, 0, 0, 0, 0, 0, 0 },
                { 12, 0, 0, 0, 0, 0, 0 } }, 0);
        Phone.choose(1);
        Phone.waitFor(9, 5000);
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.chooseLength(2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(1, 10000);
        assertEquals("Keeper Kim", Phone.match().players[0].name);
        assertEquals("Rovers", Phone.screen().leftNames.elementAt(0));
        Phone.quitMatch();
        // After a new start the team comes from ti.bin with FF1 laid over it.
        Phone.exit();
        ((String[]) Phone.get(GameScreen.class, "teamNames"))[23] = "";
        Phone.restart();
        assertEquals("Rovers", ((String[]) Phone.get(GameScreen.class, "teamNames"))[23]);
        assertEquals(0x00C000, GameScreen.teamData[23][0]);
        assertEquals(0x94613C, GameScreen.teamData[23][4]);
    }
}
