/*
 * Launches on a landscape device and checks that the game waits with a message to turn the phone
 * and shows no splash, then goes on to its first splash once the screen sizes read upright.
 */
import org.junit.Test;

public class OrientationTest extends Game
{
    @Test
    public void landscapeShowsTheWaitingTextUntilUpright()
    {
        // a 240 x 176 screen
        launch("--device", "org/microemu/device/default/landscape.xml");
        waitFor("the waiting screen", () -> !midlet.orientationOk);
        shows("Please turn your phone upright to play.");
        assertEquals("no splash while waiting", -1, midlet.state);
        // turned upright, the game goes on
        GameMIDlet.SCREEN_W = 176;
        GameMIDlet.SCREEN_H = 240;
        waitFor("the first splash", () -> midlet.orientationOk && midlet.state == -2);
    }
}
