/*
 * Plays each job of the game from the main menu and back in one shared game: the start-up order, a
 * career level and its saved record, car selection, free ride, race scoring, pause, high scores,
 * reset and the sound option. The game starts once for the class, and each test first waits for
 * the menu, so a test that ends anywhere else makes the next one fail its wait.
 */
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The jobs of the game, each played from the main menu and back to it.
public class GameTest extends Game
{
    @BeforeClass
    public static void startGame()
    {
        start();
    }

    @Before
    public void atTheMenu()
    {
        waitFor("the menu", Game::atMenu);
    }

    @Test
    public void startShowsSplashesSoundQuestionLoadingAndMenu()
    {
        // splashes -2, -3, -4 while Chase3D waits in 1, the sound question 2, the intro 5 of the
        // loading state 3, then the game ended to -1 and the menu took over
        String[] steps = { "-2/1", "-3/1", "-4/1", "2/1", "3/5", "-1/7" };
        // boot holds only changes, and the steps are matched in order with other states allowed
        // between them, so only a missing or out-of-order step fails.
        int next = 0;
        for (String seen : boot) {
            if (next < steps.length && seen.equals(steps[next])) next++;
        }
        assertEquals(boot.toString(), steps.length, next);
        assertEquals("No to sound", 1, AppState.option(3));
        assertFalse(midlet.audio.enabled);
        shows("Career Free ride Ranking High scores Sound: off Reset progress Exit");
    }

    @Test
    public void careerLevelIsRacedFinishedAndSaved() throws Exception
    {
        // No level is done and every car is at progress 0, so career opens car 0's first level.
        progress(0, 0, 0, 0);
        // goal flags left from another level do not reach the first briefing
        set(game, "goalFlags", 8);
        menu(0);
        // before any level is done, career goes straight to car 0's first briefing
        shows("Welcome to the chase!");
        fireUntil("the goal line", () -> shown().contains("Goal: score 200 ram points."));
        fireUntil(13);
        race();
        // Event 1 is a ram; at the top speed race() sets, it scores 170, still under the 200 goal.
        game.d(1, 0);
        assertEquals(170, scores()[1]);
        // 0 ends the race only once the goal (200 ram points) is met
        canvas.keyPressed(48);
        int time = get("time");
        waitFor("race time", () -> (Integer) get("time") > time + 200);
        canvas.keyReleased(48);
        assertEquals(8, chase());
        // A second ram makes 170 + 170 = 340, which meets the goal, so the held 0 key now ends the
        // race into state 12.
        game.d(1, 0);
        canvas.keyPressed(48);
        waitFor("the result", () -> chase() == 12);
        canvas.keyReleased(48);
        shows("Great first race!");

        // The gt record is read in order: three car-progress bytes, the bonus and total ints, one
        // best int per car, three upgrade bytes per car, then one byte per level.
        DataInputStream gt = read("gt");
        assertArrayEquals("car progress", new byte[] { 1, 0, 0 }, new byte[] { gt.readByte(), gt.readByte(), gt.readByte() });
        assertEquals("bonus", 0, gt.readInt());
        assertEquals("total", 340, gt.readInt());
        assertEquals("best of car 0", 340, gt.readInt());
        gt.skipBytes(8);
        assertArrayEquals("upgrades of car 0: boost, jump, ram", new byte[] { 0, 0, 1 }, new byte[] { gt.readByte(), gt.readByte(), gt.readByte() });
        gt.skipBytes(6);
        assertEquals("level 0 done", 1, gt.readByte());
        assertEquals("level 1 not", 0, gt.readByte());

        // the new upgrade, the tally, the ranking wall, then the car selection
        fireUntil(17);
        fireUntil(10);
        command("backCommand");
    }

    @Test
    public void carSelectionMovesBetweenUnlockedCars()
    {
        // car 0 is on its third level, car 1 is unlocked by level 0, car 2 is still locked
        progress(2, 2, 0, 0);
        menu(0);
        waitState(10);
        // The choice opens on car 1, at progress 0, rather than car 0 at progress 2.
        assertEquals("the car with least progress", 1, (int) get("selectedCar"));
        tap(50);
        assertEquals(0, (int) get("selectedCar"));
        // Two downs from car 0 stop at car 1, since the car after it cannot be chosen.
        tap(56);
        tap(56);
        assertEquals("car 2 is locked", 1, (int) get("selectedCar"));
        tap(50);
        command("okCommand");
        assertEquals(11, chase());
        assertEquals(2, (int) get("level"));
        shows("Goal: score 80 jump points.");
        fireUntil(13);
        command("backCommand");
        assertEquals(10, chase());
        command("backCommand");
    }

    @Test
    public void freeRideRacesTalliesRanksAndPlaysAgain()
    {
        freeRide(1);
        assertEquals("car 1 is option 4", 4, AppState.option(11));
        assertEquals(1, call("currentCar"));
        // Event 6 adds a crash score of 50, and event 9 ends the race into the tally, state 14.
        game.d(6, 50);
        game.d(9, 0);
        assertEquals(14, chase());
        fireUntil(15);
        fireUntil(16);
        shows("Do you want to drive again?");
        command("yesCommand");
        // A crash score back at 0 tells the new race from the old one, which held 50.
        waitFor("the race again", () -> chase() == 8 && scores()[2] == 0);
        game.d(9, 0);
        fireUntil(16);
        command("noCommand");
        waitFor("the menu", Game::atMenu);
        assertTrue("the game's soft keys are gone", commands().isEmpty());
    }

    @Test
    public void raceScoresEachEventOnItsLineAndEnds()
    {
        freeRide(0);
        // a held key steers until it is released; the phone repeats it meanwhile
        canvas.keyPressed(52);
        canvas.keyRepeated(52);
        assertTrue("held left", (Boolean) get("leftKey"));
        canvas.keyReleased(52);
        assertFalse("released", (Boolean) get("leftKey"));
        // Events 2 and 1 score 40 and 170; events 6 and 8 both add to the crash score, 50 + 120 =
        // 170.
        game.d(2, 0);
        game.d(1, 0);
        game.d(6, 50);
        game.d(8, 120);
        assertArrayEquals("boost, ram, crash at top speed", new int[] { 40, 170, 170, 0 }, scores());
        // a jump scores by its air time, only when it lands on the road
        game.d(4, 0);
        waitFor("air time", () -> (Integer) get("chargeTime") >= 500);
        game.d(5, 0);
        int jump = scores()[3];
        assertTrue("jump " + jump, jump >= 37);
        game.d(4, 0);
        waitFor("air time", () -> (Integer) get("chargeTime") >= 500);
        game.d(0, 0);
        assertEquals("landed off the road", jump, scores()[3]);
        game.d(9, 0);
        assertEquals("the tally", 14, chase());
        // The best of car 0 takes the whole race: 40 + 170 + 170 = 380, plus the jump.
        assertEquals(380 + jump, ((int[]) get("bestScores"))[0]);
        fireUntil(16);
        command("noCommand");
    }

    @Test
    public void pauseContinuesRestartsAndQuits()
    {
        freeRide(0);
        game.d(6, 50);
        // The pause menu opens on Continue, so fire alone continues.
        command("menuCommand");
        assertEquals(22, chase());
        shows("Paused Continue Restart Quit");
        key(53);
        assertEquals("continued", 8, chase());
        assertEquals(50, scores()[2]);

        command("menuCommand");
        // One row down is Restart; OK starts the race again with the scores cleared.
        key(56);
        command("okCommand");
        waitFor("the race restarted", () -> chase() == 8 && scores()[2] == 0);

        command("menuCommand");
        key(56);
        key(56);
        command("okCommand");
        waitFor("the menu", Game::atMenu);
        assertEquals("the table the high scores open on", 4, game.highScores.firstTable);
    }

    @Test
    public void highScoresHoldTheResultInItsCarTableAndTheTotal() throws Exception
    {
        freeRide(2);
        game.d(6, 777);
        game.d(9, 0);
        HighScores tables = game.highScores;
        // Table 2 is car 2's table and row 0 its best; table 3 holds the sum of the three car
        // tables' row-0 scores.
        assertEquals(777, tables.entry(2, 0)[0]);
        int total = tables.entry(0, 0)[0] + tables.entry(1, 0)[0] + 777;
        assertEquals(total, tables.entry(3, 0)[0]);
        // saved: table by table, row by row, a count byte and that many ints
        DataInputStream hs = read("hs");
        // Tables 0 and 1 take 7 rows of 5 bytes each, a count byte and one int, so 70 bytes are
        // skipped to reach table 2's first row.
        hs.skipBytes(2 * 7 * 5);
        assertEquals(1, hs.readByte());
        assertEquals(777, hs.readInt());
        fireUntil(16);
        command("noCommand");

        menu(3);
        waitFor("the high scores", () -> AppState.screen() == 2);
        while (game.highScores.firstTable != 2) key(54);
        shows("Roadster < > 1 777 2 0");
        key(54);
        shows("Total < > 1 " + total + " 2");
        key(53);
    }

    @Test
    public void resetProgressClearsAndSavesIt()
    {
        // A best score and an upgrade are set as well, so the reset has something to clear.
        progress(3, 3, 1, 0);
        ((int[]) get("bestScores"))[1] = 100;
        ((int[][]) get("upgrades"))[0][1] = 2;
        menu(5);
        waitFor("the menu", () -> AppState.mode() == 10 && atMenu());
        assertArrayEquals(new int[] { 0, 0, 0 }, (int[]) get("carProgress"));
        assertFalse(((boolean[]) get("levelDone"))[0]);
        assertArrayEquals(new int[] { 0, 0, 0 }, (int[]) get("bestScores"));
        assertEquals(0, ((int[][]) get("upgrades"))[0][1]);
        // 41 bytes: three progress bytes, five ints, nine upgrade bytes and nine level bytes.
        assertArrayEquals("gt is all zero", new byte[3 + 4 * 5 + 9 + 9], record("gt"));
    }

    @Test
    public void soundOptionTurnsTheSoundOnAndOff()
    {
        // Row 4 toggles the sound: on after the start's No, then off again, with option 3 at 0 for
        // on and 1 for off.
        menu(4);
        waitFor("sound on", () -> midlet.audio.enabled);
        assertEquals(0, AppState.option(3));
        shows("Sound: on");
        menu(4);
        waitFor("sound off", () -> !midlet.audio.enabled);
        assertEquals(1, AppState.option(3));
        shows("Sound: off");
    }
}
