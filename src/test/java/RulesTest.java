/*
 * Checks the game's rules directly on the running game while it sits at the menu: car
 * availability, goal flags and thresholds per level, rewards, bricks for a total, high-score
 * insertion, text placeholders, word wrap, the progress record round trip and the frame-time
 * average. Most tests set private fields and call private methods through the Game helpers instead
 * of playing, so they depend on those names.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on, tried on the running game while it waits in the menu.
public class RulesTest extends Game
{
    @BeforeClass
    public static void startGame()
    {
        start();
    }

    static boolean available(int car)
    {
        // call boxes the int, and reflection unboxes it to match the method's parameter.
        return (Boolean) call("isCarAvailable", car);
    }

    @Test
    public void levelsUnlockByTheirRequirements()
    {
        // car 1 starts on level 3, which needs requirement 1: level 0 done
        progress(0, 0, 0, 0);
        assertTrue("car 0's first level needs nothing", available(0));
        assertFalse(available(1));
        progress(1, 1, 0, 0);
        assertTrue(available(1));
        // car 2's last level (8) needs levels 3 and 6
        progress(9, 3, 0, 2);
        assertTrue(available(2));
        assertFalse("all of car 0's levels raced", available(0));
        assertFalse("car 3 never", available(3));
        boolean[] done = get("levelDone");
        // Indices 5 and 2 are the two levels that level 8 needs; clearing either one locks car 2
        // again.
        done[5] = false;
        assertFalse(available(2));
        done[5] = true;
        done[2] = false;
        assertFalse(available(2));
    }

    // whether the goals of level are met with these crash, ram and jump scores
    static boolean met(int level, int crash, int ram, int jump)
    {
        set(game, "level", level);
        // The goal flags are set for the level before the scores, and goalReached is cleared so
        // that only this check can set it.
        call("updateGoalFlags");
        int[] scores = scores();
        scores[1] = ram;
        scores[2] = crash;
        scores[3] = jump;
        game.goalReached = false;
        // an event with no score of its own: only the goal check runs
        call("handleEvent", 7, 0);
        return game.goalReached;
    }

    @Test
    public void goalFlagsFollowTheLevelAndGoalsAreMetAtTheirValues()
    {
        int[] flags = new int[9];
        for (int level = 0; level < 9; level++) {
            set(game, "level", level);
            call("updateGoalFlags");
            flags[level] = get("goalFlags");
        }
        // 1 crash, 2 ram, 4 jump, 8 the fixed 300 crash points on big obstacles
        assertArrayEquals(new int[] { 2, 1, 4, 2, 8, 12, 1, 4, 10 }, flags);
        AppState.setMode(13);
        // Each goal is tried one point under and at its value: ram 200 on level 0, crash 150 on
        // level 1, crash 300 on level 4, and crash 300 with jump 100 on level 5.
        assertFalse(met(0, 0, 199, 0));
        assertTrue("no crash goal: met from the start", met(0, 0, 200, 0));
        assertFalse(met(1, 149, 0, 0));
        assertTrue(met(1, 150, 0, 0));
        assertFalse(met(4, 299, 0, 0));
        assertTrue(met(4, 300, 0, 0));
        assertFalse(met(5, 300, 0, 99));
        assertTrue(met(5, 300, 0, 100));
    }

    @Test
    public void rewardsRaiseUpgradesAndNeverLowerThem()
    {
        // level 2 rewards boost 1, jump 1 and ram 2
        AppState.setMode(13);
        progress(2, 2, 0, 0);
        set(game, "level", 2);
        set(game, "selectedCar", 0);
        int[] car0 = ((int[][]) get("upgrades"))[0];
        // The ram upgrade is set to 3, above the 2 that level 2 gives, to show that a reward never
        // lowers it.
        car0[1] = 3;
        game.goalReached = false;
        call("finishLevel");
        // A missed goal changes nothing: no upgrade, and the progress stays at 2.
        assertArrayEquals("goal missed: no reward", new int[] { 0, 3, 0, 0 }, car0);
        assertEquals(2, ((int[]) get("carProgress"))[0]);
        game.goalReached = true;
        call("finishLevel");
        assertArrayEquals("boost, ram kept at 3, none, jump", new int[] { 1, 3, 0, 1 }, car0);
        assertEquals(3, ((int[]) get("carProgress"))[0]);
        assertTrue(((boolean[]) get("levelDone"))[2]);
        // the menu back over the result dialog
        game.mainScreen.backToMenu(1);
    }

    @Test
    public void bricksFollowTheTotalScore()
    {
        // Totals on both sides of 3000 and 7800 mark the steps; 7801 stays at the cap of 32.
        int[] totals = { 0, 1, 1500, 2999, 3000, 5400, 7800, 7801 };
        int[] bricks = { 0, 1, 3, 5, 6, 19, 32, 32 };
        for (int i = 0; i < totals.length; i++) {
            assertEquals("total " + totals[i], bricks[i], call("scoreToBricks", totals[i], 32));
        }
    }

    @Test
    public void highScoresKeepTheHighestFirstAndGiveTheRank()
    {
        HighScores tables = game.highScores;
        // The table keeps seven rows. 50 and 80 enter first, and the second 50 goes third, below
        // the first. Once 10, 90, 70 and 60 fill it, the lowest row is 10, so 5 and the equal 10
        // both get 0, while 100 goes first.
        int[] scores = { 50, 80, 50, 10, 90, 70, 60, 5, 10, 100 };
        int[] ranks = new int[scores.length];
        for (int i = 0; i < scores.length; i++) {
            ranks[i] = tables.submit(1, new int[] { scores[i] }, null);
        }
        // an equal score goes below the one there; off the full table gives 0
        assertArrayEquals(new int[] { 1, 1, 3, 4, 1, 3, 4, 0, 0, 1 }, ranks);
        int[] rows = new int[7];
        for (int row = 0; row < 7; row++) {
            rows[row] = tables.entry(1, row)[0];
        }
        assertArrayEquals(new int[] { 100, 90, 80, 70, 60, 50, 50 }, rows);
    }

    @Test
    public void textsFillTheirPlaceholders()
    {
        assertEquals("Your total: 42", n.a(70, new String[] { "42" }));
        assertEquals(" Goal: score 5 ram points and 300 crash points on the big obstacles before time runs out.",
                n.a(91, new String[] { "5", "300" }));
        // With one value, {1} is past the end of args, so it is copied as written.
        assertTrue("one missing stays", n.a(91, new String[] { "5" }).contains("points and {1} crash"));
        assertEquals("no template: the values alone", "ab", n.a(-1, new String[] { "a", "b" }));
    }

    @Test
    public void wordWrapKeepsLinesWithinTheWidth()
    {
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The width fits ten monospace characters: a newline always breaks, words join while they
        // fit, and a longer word is cut into ten-character pieces.
        String[] lines = TextPanel.wrap("one\ntwo three four fives six seven and averyveryverylongword", font.stringWidth("0123456789"), font);
        assertArrayEquals(new String[] { "one", "two three", "four fives", "six seven", "and", "averyveryv", "erylongwor", "d" }, lines);
        assertArrayEquals(new String[] { "" }, TextPanel.wrap("", 60, font));
    }

    @Test
    public void progressRecordReadsBackWhatWasSaved() throws Exception
    {
        progress(4, 3, 1, 0);
        int[] best = get("bestScores");
        best[0] = 300;
        best[1] = 200;
        set(game, "bonusScore", 7);
        int[][] upgrades = get("upgrades");
        upgrades[0][0] = 1;
        upgrades[0][1] = 2;
        upgrades[0][3] = 1;
        upgrades[2][3] = 3;
        // The values are saved, cleared, then loaded back into the same fields.
        game.saveProgress();
        progress(0, 0, 0, 0);
        set(game, "bonusScore", 0);
        call("loadProgress");
        assertArrayEquals(new int[] { 3, 1, 0 }, (int[]) get("carProgress"));
        assertArrayEquals(new boolean[] { true, true, true, true, false, false, false, false, false }, (boolean[]) get("levelDone"));
        assertArrayEquals(new int[] { 300, 200, 0 }, best);
        assertEquals(7, (int) get("bonusScore"));
        // The total is the bests plus the bonus: 300 + 200 + 0 + 7 = 507.
        assertEquals("the total", 507, (int) get("savedTotal"));
        assertArrayEquals(new int[] { 1, 2, 0, 1 }, upgrades[0]);
        assertArrayEquals(new int[] { 0, 0, 0, 3 }, upgrades[2]);
        // with no record, loading keeps what is there
        RecordStore.deleteRecordStore("gt");
        progress(1, 1, 0, 0);
        call("loadProgress");
        assertArrayEquals(new int[] { 1, 0, 0 }, (int[]) get("carProgress"));
    }

    @Test
    public void frameTimeIsTheCappedAverageOfTheLastEight() throws Exception
    {
        // Pausing stops the game's own frames, so only these calls move the timing.
        midlet.pauseApp();
        // lets a frame under way end
        Thread.sleep(50);
        try {
            midlet.resetTiming();
            int[] averages = new int[8];
            for (int i = 0; i < 8; i++) {
                set(midlet, "lastTickTime", System.currentTimeMillis() - 1000);
                // The reset fills the window with eight 40s. The kth stall of 1000 ms counts as
                // 500 and gives (40 × (8 − k) + 500 × k) / 8, so 97 for k = 1 and 500 for k = 8.
                averages[i] = (Integer) call("measureFrame");
            }
            // each 1000 ms stall counts 500 in place of a 40 the reset put in
            assertArrayEquals(new int[] { 97, 155, 212, 270, 327, 385, 442, 500 }, averages);
            // tickCount keeps the full, uncapped 1000 ms of each stall.
            assertTrue("the raw time adds up", (Integer) get("tickCount") >= 8000);
            set(midlet, "lastTickTime", System.currentTimeMillis());
            // A stall of 0 replaces the oldest 500: 3500 / 8 = 437.
            assertEquals("the oldest 500 out, 0 in", 437, call("measureFrame"));
        } finally {
            // Resuming in finally lets the tests after this one get frames again.
            midlet.resume();
        }
    }
}
