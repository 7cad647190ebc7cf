/*
 * Starts the game and checks that it reaches screen state 0, the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheMainMenu() throws Exception {
        Phone.start();
        assertEquals(0, GameScreen.screenState);
    }
}
