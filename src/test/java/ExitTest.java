/*
 * Chooses Exit from the menu and checks that the game thread stops, screen 4 is reached and text
 * lookups come back empty.
 */
import org.junit.Test;

public class ExitTest extends Game
{
    @Test
    public void exitEndsTheGame() throws Exception
    {
        start();
        Thread loop = get("gameThread");
        menu(6);
        loop.join(10000);
        assertFalse("the game loop ended", loop.isAlive());
        assertEquals(4, AppState.screen());
        assertEquals("texts released", "", n.a_7(24));
    }
}
