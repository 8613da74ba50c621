import org.junit.BeforeClass;
import org.junit.Test;

// The ranking wall and the cheat code, in a JVM of its own: cheat mode stays on once typed.
public class RankingTest extends Game
{
    @BeforeClass
    public static void startGame()
    {
        start();
    }

    @Test
    public void rankingWallShowsTheTotalAndTakesTheCheatCode()
    {
        int[] best = get("bestScores");
        best[1] = 1500;
        menu(2);
        waitState(15);
        shows("This is your wall.");
        shows("Your total: 1500");
        for (int code : new int[] { 51, 55, 52, 56, 51, 51, 50, 55 }) {
            key(code);
        }
        shows("Cheat mode is on.");
        fireUntil("the dialog closed", () -> !(Boolean) get("dialogShown"));
        tap(53);
        waitFor("the menu", Game::atMenu);
        assertEquals("left with fire, the wall counts the total", 1500, (int) get("savedTotal"));

        // in a race the cheat keys score, and nothing of it is saved
        byte[] gt = record("gt");
        byte[] hs = record("hs");
        freeRide(0);
        key(49);
        key(50);
        key(51);
        assertArrayEquals("crash 100, ram, big obstacle 100", new int[] { 0, 170, 200, 0 }, scores());
        game.d(9, 0);
        assertEquals(370, ((int[]) get("bestScores"))[0]);
        assertArrayEquals(gt, record("gt"));
        assertArrayEquals(hs, record("hs"));
        assertEquals(0, game.highScores.entry(0, 0)[0]);
        fireUntil(16);
        command("noCommand");
        waitFor("the menu", Game::atMenu);
    }
}
