/*
 * Runs the whole game session as one state machine held in the int state. runGame walks the
 * loading states 1 to 6 (records, level data, images, engine, intro flight) and drawGame paints
 * them. After that, update, draw, keyPressed and onCommand dispatch on states 7 to 24 for menus,
 * car choice, briefing, the race, score tally, ranking, pause and errors. During a race the engine
 * reports events through d, which adds to four score slots and checks level goals; finishLevel
 * turns a race into best scores, high-score entries, upgrades and unlocked levels, and
 * saveProgress writes them to the "gt" record that loadProgress reads at start. setState is the
 * usual way to change state because it resets the timers and shows the matching soft commands,
 * while the animated backdrop mesh is built once by i, moved by j and painted by c.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Chase3D extends GameMIDlet implements Screen
{
    /**
     * One row for each of the four high-score tables that getTable hands out: finishLevel submits
     * each race to table 0, 1 or 2 by car and the summed total to table 3.
     */
    static final int[][] HIGH_SCORE_TABLES = { { 3, 7 }, { 4, 7 }, { 5, 7 }, { 6, 7 } };

    // resource ids of the images loaded into images[]
    private static final int[] IMAGE_IDS = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25};

    /**
     * Created at the end of loading state 4 and replaced if that state reruns; states 5, 8, 22 and
     * 23 draw through it, so they must not be reached before loading finishes.
     */
    private Engine engine;

    /**
     * Screen codes used by every dispatch: 1 to 6 loading, 7 text panel, 8 race, 9 level start, 10
     * car choice, 11 briefing, 12 race result, 13 upgrades before start, 14 score tally, 15
     * ranking wall, 16 and 20 yes/no boxes, 17 new upgrades, 18 and 19 dialogs, 22 pause, 23 all
     * levels done, 24 error.
     */
    private int state;
    /**
     * State that was active when setState(22) opened the pause list; resumeFromPause returns
     * there, restarting the race clock if it was 8.
     */
    private int pausedState;
    /**
     * Milliseconds added by update and tick and reset to 0 by setState; animations read it, e.g.
     * time >> 7 & 1 flips every 128 ms for blinking marks.
     */
    private int time;
    /**
     * Milliseconds into the score tally; every 750 ms one more score line finishes counting, and
     * 3000 or more means all four lines are shown in full.
     */
    private int tallyTime;
    /**
     * Set to 2000 by a boost event and lowered by 50 each race step; the boost animation next to
     * the speed bar shows while it is positive.
     */
    private int boostTimer = 0;
    /**
     * Counts down from 1000 ms in 50 ms race steps, clamped at 0; while positive the popup rises
     * and HUD numbers slide from previousScores toward scores.
     */
    private int popupTimer;
    /**
     * Set to 5000 when the goals are first met; the goal image blinks while it is positive and the
     * skip key zeroes it.
     */
    private int goalFlashTimer;
    /**
     * Fixed-step race clock in milliseconds: update runs one engine step for each 50 ms it lags
     * behind the real clock.
     */
    private long lastTick;

    public long loadStartTime;

    /**
     * Set once all level goals are met in a race; startLevel clears it, finishLevel uses it to
     * mark the level done, and only while it is set does the skip key end the race.
     */
    public boolean goalReached;
    private int popupValue;
    /**
     * Icon frame of the current popup; drawGoal compares it with a score slot index to decide
     * which goal row animates.
     */
    private int popupIcon;
    private boolean popupLowered;
    /**
     * Race score slots: 0 from boost events (2), 1 from event 1, 2 from events 6 and 8, and 3 from
     * a finished charge (event 5); their sum is the race total.
     */
    private int[] scores = new int[4];
    /**
     * Copy of scores taken just before the latest addition, so the HUD can count from the old
     * value to the new one while popupTimer runs.
     */
    private int[] previousScores = new int[4];
    private int level = 0;
    /**
     * Goal bits from updateGoalFlags for the current level; they pick the briefing text, the HUD
     * goal rows and the crash target.
     */
    private int goalFlags;
    /**
     * Upgrade limits per car and upgrade type, read from level data for types 0, 3 and 1 only;
     * type 2 stays 0, so drawUpgrades shows no row for it.
     */
    private int[][] maxUpgrades = new int[3][4];
    /**
     * Upgrade levels owned per car, indexed like maxUpgrades; finishLevel only raises them to a
     * level's reward, and startLevel passes types 1, 3 and 0 to the engine.
     */
    private int[][] upgrades = new int[3][4];
    /**
     * True between charge start (event 4) and its end (event 0 or 5); while true, update adds 50
     * ms per race step to chargeTime.
     */
    private boolean charging;
    private int chargeTime;
    /**
     * Engine value sampled when the charge starts; it scales the charge points.
     */
    private int chargeSpeed;
    private int bonusScore = 0;
    /**
     * Per level, two prerequisite level numbers counted from 1; 0 means no prerequisite, so a
     * requirement r is met when levelDone[r - 1] is true.
     */
    private int[][] levelRequirements;
    /**
     * Per level, the upgrade level granted for types 0, 3 and 1; any value above 0 counts as a
     * reward in the result dialog and the new-upgrade screen.
     */
    private int[][] levelRewards;
    private boolean[] levelDone;
    /**
     * Per level: the target for score slot 2 at index 0 (a negative value switches to the fixed
     * 300 target), for slot 1 at index 1 and for slot 3 at index 2.
     */
    private int[][] levelGoals;
    /**
     * Zero-based car of each level, from the one-based byte in the level data; in mode 13
     * currentCar reads it.
     */
    private int[] levelCar;
    /**
     * Number of finished levels per car, used as the index of the car's next level in carLevels; a
     * value equal to the list length marks the car finished.
     */
    private int[] carProgress = new int[3];
    /**
     * Level indices per car in play order; loadLevels fills them from the last car down.
     */
    private int[][] carLevels = new int[3][];
    /**
     * Ranking total last stored when leaving the ranking screen, or read from the record. Bricks
     * above its count grow in on the ranking screen, and 0 or less shows the first-visit dialog.
     */
    private int savedTotal;
    /**
     * Best race total per car; their sum plus bonusScore is the ranking total and the table 3
     * entry.
     */
    private int[] bestScores = new int[3];
    /**
     * Fixed height in pixels of the title bar; layouts place their content below it.
     */
    private int headerHeight;
    /**
     * Highlighted entry on the car screen, 0 to 3; entry 3 has no level list.
     */
    private int selectedCar;
    /**
     * Held-key flags: keyPressed sets them, keyReleased clears one, and clearKeys clears all after
     * most states have read them, so a press acts once.
     */
    private boolean leftKey;
    private boolean rightKey;
    private boolean upKey;
    private boolean downKey;
    private boolean fireKey;
    private boolean skipKey;

    private Image[] images;

    /**
     * Wrapped lines of the current HUD message in mode 15; one line shows per second and the array
     * is dropped after the last one. null means no message.
     */
    private String[] messageLines = new String[32];
    private int messageLine;
    private int messageTime = 0;
    /**
     * When true, showMessage ignores a non-forced message while one is still showing.
     */
    private boolean messageLocked;
    /**
     * Requests a repaint of the HUD strip in mode 15; drawRaceHud clears it after painting.
     */
    private boolean hudDirty;

    /**
     * Height of the mode 15 HUD strip, an eighth of the screen; mode 13 races pass 0 to the engine
     * in its place.
     */
    private int hudHeight;

    /**
     * True while a TextPanel dialog is open; update pages it instead of acting on keys, and draw
     * paints it over the screen.
     */
    private boolean dialogShown;

    /**
     * Static, so it lasts for the run; when set, saveProgress and high-score submission are
     * skipped and digit keys fire race events.
     */
    private static boolean cheatMode;

    /**
     * Read by enter when this screen is shown again; 0 lets modes 13 and 15 go to the briefing,
     * and enter resets it to 0 afterwards.
     */
    private int returnAction;
    /**
     * Top entry of the current car's high-score table, read at race start; in mode 15 the HUD
     * counts down to it.
     */
    private int targetScore;

    /**
     * Limits the mode 15 target message to one showing per race.
     */
    private boolean targetReached;
    /**
     * Static shift register of keys typed on the ranking screen: each press shifts in the low four
     * bits of its key code.
     */
    private static int cheatCode;

    private Font errorFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Image splashImage;
    private String titleText;
    /**
     * -2 matches no text id, so the first drawTitleBar call loads its text.
     */
    private int titleId = -2;
    private String rankText;
    private String loadingText;
    /**
     * Loading bar fill, read by drawLoading as a percentage; reportProgress and setState(9) set
     * it.
     */
    private int progress;
    /**
     * Six comment texts loaded by startLevel outside mode 13: 0 to 2 chosen by rating, 4 for
     * passing the target, 5 at charge end.
     */
    private String[] comments = new String[6];

    /**
     * Request consumed by beforeUpdate and then reset to 0: 1 and 2 leave through
     * mainScreen.backToMenu with that value, and 4 shows AppState screen 2; other values are
     * cleared without effect.
     */
    private int pendingAction = 0;
    /**
     * Set to 1 by onPause and back to 0 by runGame, enter and setState; while it is set,
     * reportProgress returns false, which stops loading, the intro and startLevel.
     */
    private int interrupted;
    private Command menuCommand;
    private Command backCommand;
    private Command okCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command startCommand;
    private Command cancelCommand;
    private Image menuIcon;
    /**
     * Set when no car has an unlocked level; the car screen then lets the player browse all three
     * cars but hides OK and ignores fire.
     */
    private boolean freeSelection = false;
    private String errorText = "";
    /**
     * Extra pixels between digits in drawNumber; 0 packs them edge to edge.
     */
    private int digitSpacing = 0;

    // order in which the bricks of the ranking wall appear
    private static final byte[][] BRICK_LAYOUT = {
                                {7, 26, 14, 5, 20, 18, -1},
                                {25, 11, 4, 9, 31, 0, 15},
                                {29, 1, 8, 27, 12, 3, -1},
                                {6, 24, 17, 30, 10, 22, 19},
                                {28, 23, 16, 2, 13, 21, -1},
                            };

    /**
     * Row colours of the backdrop mesh built by i: a_24 holds the darker and b_11 the lighter ARGB
     * colour of each of the 7 rows, and c alternates them in a checkerboard.
     */
    int[] a_24;
    int[] b_11;

    /**
     * Backdrop mesh vertex data built by i, in 1/1024 pixel units: b_12 is x, c_11 the resting y,
     * d_7 the wave phase offset, and e_5 the waved y that j recomputes and c draws. Only the first
     * 7 by 7 entries are filled.
     */
    int[][] b_12;
    int[][] c_11;
    int[][] d_7;
    int[][] e_5;

    /**
     * Serves as a checkpoint for long-running loops. While an interruption is pending it returns
     * false, so the caller can stop and retry later; otherwise it stores the value and repaints at
     * once so the loading bar shows it.
     */
    public final boolean reportProgress(int percent)
    {
        if (interrupted != 0) {
            return false;
        }
        progress = percent;
        repaintNow();
        return true;
    }

    /**
     * Plays a sound id on audio, or stops playback for -1; every call locks audio so it does not
     * overlap with onScreenChanged or the pause stop.
     */
    private void playSound(int sound)
    {
        if (sound == -1) {
            // Sound calls are serialised on audio; -1 takes a separate path and starts no sound.
            synchronized(audio) {
                audio.stop();
            }
            return;
        }
        synchronized(audio) {
            try {
                Thread.sleep(2L);
            } catch (Exception ignored) {
            }
            audio.play(sound, -1);
        }
    }

    /**
     * Restarts sound 43 except during a race or pause, which have their own sound handling.
     */
    protected final void onCreate() {
        if (state != 8 && state != 22) {
            playSound(43);
        }
    }

    /**
     * Can interrupt loading: runGame state 4, playIntro and startLevel all stop at their next
     * reportProgress check.
     */
    protected final void onPause() {
        interrupted = 1;
        // An interruption in the race opens the pause screen. interrupted also makes reportProgress
        // refuse until the next state change.
        if (state != 22 && state == 8) {
            setState(22);
        }
    }

    /**
     * Acts on the pause list row in AppState.selectedRow. Row 0 resumes the paused state, and row
     * 1 during a race restarts the level through state 9. Any other row, or row 1 outside a race,
     * returns to the menu through pendingAction 1 with state 7 set directly. It ends by syncing
     * the sound setting.
     */
    private final void resumeFromPause() {
        clearKeys();
        if (AppState.selectedRow != 0 && AppState.selectedRow != 0) {
            if (AppState.selectedRow == 1 && pausedState == 8) {
                setState(9);
            } else {
                highScores.firstTable = 4;
                playSound(43);
                pendingAction = 1;
                state = 7;
            }
        } else {
            // Backdating by 100 ms restarts the race clock near the present, so the time spent
            // paused is not replayed as catch-up steps.
            lastTick = System.currentTimeMillis() - 100L;
            if (pausedState == 8) {
                state = pausedState;
                hudDirty = true;
                // Race sound per car: 44, 45 or 46.
                playSound(44 + currentCar());
            } else {
                playSound(43);
                setState(pausedState);
            }
            updateCommands();
            repaintFrame();
        }
        onScreenChanged();
    }

    public final int[][] getTable()
    {
        return Chase3D.HIGH_SCORE_TABLES;
    }

    /**
     * Table entries are shown as their position number only; mode and score are not used.
     */
    public final String getText(int mode, int score, int position) {
        return "" + position;
    }

    /**
     * Reads the "gt" record in the order saveProgress writes it: three progress bytes, bonus, total,
     * three best scores, upgrades 0, 3 and 1 per car, then one byte per level. levelDone must
     * already be sized by loadLevels. A failed read keeps what was read before the failure and
     * defaults for the rest.
     */
    private final void loadProgress() {
        try {
            DataInputStream inputStream = AppState.readRecord("gt");
            carProgress[0] = inputStream.readByte();
            carProgress[1] = inputStream.readByte();
            carProgress[2] = inputStream.readByte();
            bonusScore = inputStream.readInt();
            savedTotal = inputStream.readInt();
            bestScores[0] = inputStream.readInt();
            bestScores[1] = inputStream.readInt();
            bestScores[2] = inputStream.readInt();

            // Upgrade types are stored in the order 0, 3, 1, matching saveProgress; type 2 is not
            // stored.
            for (int i = 0; i < 3; ++i) {
                upgrades[i][0] = inputStream.readByte();
                upgrades[i][3] = inputStream.readByte();
                upgrades[i][1] = inputStream.readByte();
            }

            // One byte per level, read for the count set by loadLevels; any nonzero byte counts as
            // done.
            for (int i = 0; i < levelDone.length; ++i) {
                if (inputStream.readByte() != 0) {
                    levelDone[i] = true;
                } else {
                    levelDone[i] = false;
                }
            }

            AppState.closeRecord();
        } catch (Exception ignored) {}
    }

    /**
     * Writes the "gt" record in the field order loadProgress reads. Nothing is written in cheat
     * mode, and write errors are ignored.
     */
    protected final void saveProgress() {
        if (cheatMode) {
            return;
        }
        try {
            DataOutputStream outputStream = AppState.writeRecord("gt");
            outputStream.writeByte(carProgress[0]);
            outputStream.writeByte(carProgress[1]);
            outputStream.writeByte(carProgress[2]);
            outputStream.writeInt(bonusScore);
            // The stored total is recomputed from the best scores and bonus, so the next
            // loadProgress sets savedTotal to the total at this save.
            outputStream.writeInt(bestScores[0] + bestScores[1] + bestScores[2] + bonusScore);
            outputStream.writeInt(bestScores[0]);
            outputStream.writeInt(bestScores[1]);
            outputStream.writeInt(bestScores[2]);

            for (int i = 0; i < 3; ++i) {
                outputStream.writeByte(upgrades[i][0]);
                outputStream.writeByte(upgrades[i][3]);
                outputStream.writeByte(upgrades[i][1]);
            }

            for (int i = 0; i < levelDone.length; ++i) {
                if (levelDone[i]) {
                    outputStream.writeByte(1);
                } else {
                    outputStream.writeByte(0);
                }
            }

            AppState.closeRecord();
        } catch (Exception ignored) {}
    }

    /**
     * Reads the level data from resource 47: level count, car count, upgrade limits per car, each
     * car's level list, then one fixed-size block per level. A read error stops loading silently
     * and leaves the arrays not yet reached unset. It must run before loadProgress, which needs
     * levelDone.
     */
    private final void loadLevels() {
        try {
            DataInputStream inputStream = n.a_3(47);
            byte size = inputStream.readByte();
            byte carCount = inputStream.readByte();
            // Limits come in the same 0, 3, 1 type order as rewards; a carCount above the three
            // rows of maxUpgrades throws and ends the read.
            for (int i = 0; i < carCount; ++i) {
                maxUpgrades[i][0] = inputStream.readByte();
                maxUpgrades[i][3] = inputStream.readByte();
                maxUpgrades[i][1] = inputStream.readByte();
            }
            for (int i = 0; i < 3; ++i) {
                int count = inputStream.readByte();
                // The first list read goes to car 2 and the last to car 0.
                carLevels[2 - i] = new int[count];
                for (int j = 0; j < count; ++j) {
                    carLevels[2 - i][j] = inputStream.readByte();
                }
            }
            // All levels start not done; loadProgress overwrites this from the record.
            levelDone = new boolean[size];
            for (int i = 0; i < size; ++i) {
                levelDone[i] = false;
            }
            levelRequirements = new int[size][2];
            levelRewards = new int[size][4];
            levelGoals = new int[size][4];
            levelCar = new int[size];
            for (int i = 0; i < size; ++i) {
                // The first byte of each level block is read and discarded.
                inputStream.readByte();
                byte car = inputStream.readByte();
                // Cars are stored counting from 1, so a byte of 1 gives car 0.
                levelCar[i] = car - 1;
                for (int j = 0; j < 2; ++j) {
                    levelRequirements[i][j] = inputStream.readByte();
                }
                levelRewards[i][0] = inputStream.readByte();
                levelRewards[i][3] = inputStream.readByte();
                levelRewards[i][1] = inputStream.readByte();
                for (int j = 0; j < 3; ++j) {
                    // The three goal ints come in reverse index order: the first lands in
                    // levelGoals[i][2], the last in levelGoals[i][0].
                    levelGoals[i][2 - j] = inputStream.readInt();
                }
            }
            inputStream.close();
        } catch (Exception ignored) {}
    }

    /**
     * Puts the machine in state 1, the start of the loading sequence that runGame steps through.
     */
    protected final void onStart() {
        System.gc();
        n.a_4(3);
        state = 1;
        n.a_4(-1);
        loadingText = "";
    }

    protected final void onCleanup() {
        System.gc();
    }

    /**
     * Advances loading by one state per call and returns true while more calls are needed. It
     * returns false when state 6 hands over to state 7, in error state 24, or after catching an
     * error. Each call first clears interrupted so that a load refused in the previous call is
     * retried.
     */
    protected final boolean runGame(int mode, int score) {
        interrupted = 0;
        try {
            switch (state) {
            case 1:
                state = 2;
                interrupted = 0;
                return true;
            case 2:
                // State 2 sets up everything that needs no loaded images: soft commands, layout
                // sizes, the splash image, the backdrop mesh, level data and saved progress. i and
                // j must run here because drawLoading in state 4 paints the mesh, and loadLevels
                // must precede loadProgress.
                loadStartTime = System.currentTimeMillis();
                System.gc();
                loadingText = n.a_7(44);
                menuCommand = new Command("", 2, 1);
                cancelCommand = new Command(n.a_7(12), 3, 1);
                backCommand = new Command(n.a_7(11), 2, 1);
                okCommand = new Command(n.a_7(8), 4, 1);
                yesCommand = new Command(n.a_7(13), 4, 1);
                noCommand = new Command(n.a_7(14), 2, 1);
                startCommand = new Command(n.a_7(9), 4, 1);
                hudHeight = GameMIDlet.SCREEN_H / 8;
                headerHeight = 35;
                splashImage = n.a_4(5);
                i();
                j();
                menuIcon = n.a_4(2);
                loadLevels();
                loadProgress();
                state = 3;
                return true;
            case 3:
                // Leaves state 3 on the next call after the clock passes loadStartTime, a
                // zero-length hold.
                if (System.currentTimeMillis() > loadStartTime + 0L) {
                    state = 4;
                }
                return true;
            case 4:
                // Old images and engine are dropped first so that a rerun of this state does not
                // hold two copies while loading.
                images = null;
                engine = null;
                System.gc();
                images = new Image[IMAGE_IDS.length];
                for (int i = 0; i < IMAGE_IDS.length; ++i) {
                    // If reportProgress refuses on an interruption, state stays 4 and the next call
                    // restarts this load from the first image. With 20 images, progress runs from
                    // 0 to 9 here and is 10 at the end.
                    if (!reportProgress(i * 10 / IMAGE_IDS.length)) {
                        return true;
                    }
                    images[i] = n.a_4(IMAGE_IDS[i]);
                }
                // Each engine setup call below can fail; a false result leaves state 4 in place,
                // so the next runGame call reloads everything from the first image.
                if (!reportProgress(10)) {
                    return true;
                }
                MathUtil.initTable();
                engine = new Engine(this, SCREEN_W, SCREEN_H);
                if (!engine.a()) {
                    return true;
                }
                if (!engine.c()) {
                    return true;
                }
                engine.a(3, 1, 1, 1, 72, 0, 16);
                if (!engine.b()) {
                    return true;
                }
                // Music starts before the flight; state 5 makes drawGame paint the engine view
                // while playIntro blocks this call.
                playSound(43);
                state = 5;
                playIntro();
                state = 6;
                return true;
            case 5:
                state = 6;
                return true;
            case 6:
                // State 6 hands over to state 7, and runGame reports that loading is over by
                // returning false.
                state = 7;
                clearKeys();
                break;
            case 24:
                return false;
            default:
                return true;
            }
            return false;
        }
        catch (Throwable error) {
            // Any error switches to state 24 with a message prefixed "us".
            showError("us" + error.toString());
            return false;
        }
    }

    // runs the attract-mode camera flight, in 50 ms steps
    private final void playIntro() {
        // The flight lasts at most 244 steps of 50 ms, about 12 s; the steering flag is held true
        // only for steps 106 to 129 and 150 to 161.
        lastTick = System.currentTimeMillis();
        clearKeys();
        engine.a_3();
        int step = 0;
        while (step < 244) {
            long now;
            // If the loop lags more than 200 ms, the backlog is dropped so that one step runs,
            // rather than a burst of catch-up steps.
            if ((now = System.currentTimeMillis()) > lastTick + 200L) {
                lastTick = now - 1L;
            }
            while (now > lastTick) {
                if (step < 106) {
                    engine.a(false, false);
                } else if (step < 130) {
                    engine.a(false, true);
                } else if (step < 150) {
                    engine.a(false, false);
                } else if (step < 162) {
                    engine.a(false, true);
                } else {
                    engine.a(false, false);
                }
                // From step 210 on, the second engine call runs only on odd steps.
                if (step < 210) {
                    engine.b_2();
                } else if ((step & 1) == 1) {
                    engine.b_2();
                }
                ++step;
                lastTick += 50L;
            }
            float cameraX;
            float cameraY;
            float cameraZ;
            // The camera jumps between three fixed positions at steps 90 and 180 and is aimed at
            // the player car each frame; the direction is normalised to length 1, e.g. dx 300, dy
            // 400 gives 0.6, 0.8.
            if (step < 90) {
                cameraX = 9000.0f;
                cameraY = -150.0f;
                cameraZ = 150.0f;
            }
            else if (step < 180) {
                cameraX = 14000.0f;
                cameraY = -3200.0f;
                cameraZ = 350.0f;
            }
            else {
                cameraX = 17600.0f;
                cameraY = -10800.0f;
                cameraZ = 150.0f;
            }
            Car car = engine.playerCar;
            float dx = car.x - cameraX;
            float dy = car.y - cameraY;
            float scale = 1.0f / (float)Math.sqrt(dx * dx + dy * dy);
            engine.a(cameraX, cameraY, cameraZ, dx * scale, dy * scale);
            // The intro stops when reportProgress refuses (an interruption) or fire is pressed.
            if (!reportProgress(0)) {
                return;
            }
            if (fireKey) {
                return;
            }
        }
    }

    /**
     * Paints only the loading states 1 to 5 and the error state 24; the later states are painted
     * by draw.
     */
    protected final void drawGame(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        try {
            switch (state) {
            case 1:
            case 2:
            case 3:
                // setColor uses only the low 24 bits, so -1 is white.
                graphics.setColor(-1);
                graphics.fillRect(0, 0, GameMIDlet.SCREEN_W, GameMIDlet.SCREEN_H);
                break;
            case 4:
                drawLoading(graphics);
                break;
            case 5:
                graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                engine.a(graphics);
                break;
            case 24:
                graphics.setColor(65793);
                graphics.fillRect(0, 0, GameMIDlet.SCREEN_W, GameMIDlet.SCREEN_H);
                graphics.setFont(errorFont);
                graphics.setColor(-16843010);
                graphics.drawString(errorText, 0, 0, 20);
                break;
            default:
                break;
            }
        }
        catch (Throwable error) {
            showError("us" + error.toString());
        }
    }

    /**
     * Applies the sound option: option 3 equal to 0 enables audio, and music 43 restarts only when
     * sound goes from off to on.
     */
    protected final void onScreenChanged() {
        synchronized (audio) {
            final boolean wasEnabled = audio.enabled;
            final boolean enabled = AppState.option(3) == 0;
            audio.setEnabled(enabled);
            if (enabled && !wasEnabled) {
                audio.play(43, -1);
            }
        }
    }

    /**
     * Runs when this screen is entered, with the AppState mode picking the start. Mode 10 wipes
     * and saves all progress and then leaves for the menu. Mode 13 briefs the first level if it is
     * not done, otherwise it opens car choice. Mode 15 briefs directly, and mode 16 opens the
     * ranking.
     */
    public final void enter() {
        dialogShown = false;
        fireKey = false;
        interrupted = 0;
        switch (AppState.mode()) {
        case 10:
            for (int i = 0; i < levelDone.length; ++i) {
                levelDone[i] = false;
            }
            level = 0;
            bestScores[0] = 0;
            bestScores[1] = 0;
            bestScores[2] = 0;
            carProgress[0] = 0;
            carProgress[1] = 0;
            carProgress[2] = 0;
            for (int i = 0; i < 3; ++i) {
                upgrades[i][0] = 0;
                upgrades[i][3] = 0;
                upgrades[i][1] = 0;
            }
            // Saving here makes the wipe persistent unless cheat mode skips the write.
            saveProgress();
            freeSelection = false;
            state = 7;
            break;
        case 13:
            switch (returnAction) {
            case 0:
                if (!levelDone[0]) {
                    selectedCar = 0;
                    updateGoalFlags();
                    setState(11);
                    break;
                }
                setState(10);
                break;
            default:
                break;
            }
            break;
        case 15:
            switch (returnAction) {
            case 0:
                setState(11);
                break;
            default:
                break;
            }
            break;
        case 16:
            setState(15);
            break;
        default:
            break;
        }
        // returnAction is consumed here, so it applies only to the next entry.
        returnAction = 0;
        // pendingAction 1 makes the next beforeUpdate call mainScreen.backToMenu(1), so a mode 10
        // entry goes straight back out.
        if (AppState.mode() == 10) {
            pendingAction = 1;
        } else {
            pendingAction = 0;
        }
        updateCommands();
    }

    /**
     * Performs and then clears the request left in pendingAction; the field lists its values.
     */
    public final void beforeUpdate() {
        switch (pendingAction) {
        case 1:
            mainScreen.backToMenu(1);
            break;
        case 2:
            mainScreen.backToMenu(2);
            break;
        case 4:
            AppState.showScreen(2);
            break;
        default:
            break;
        }
        pendingAction = 0;
    }

    /**
     * Starts a number popup lasting duration ms; lowered makes it rise to a point one icon height
     * lower in mode 13.
     */
    private final void showPopup(int value, int duration, int icon, boolean lowered) {
        this.popupTimer = duration;
        this.popupValue = value;
        this.popupIcon = icon;
        this.popupLowered = lowered;
    }

    // number of ranking wall bricks earned by a total score
    private final int scoreToBricks(int score, int bricks) {
        int firstPart = bricks * 20 / 100;
        int secondPart = bricks - firstPart;
        if (score > 7800) {
            return bricks;
        }
        int unused = 0;
        int count;
        if (score < 3000) {
            count = score * firstPart / 3000;
        } else {
            count = firstPart;
        }
        if (score >= 3000) {
            count += (score - 3000) * secondPart / 4800;
        }
        if (count == 0 && score > 0) {
            ++count;
        }
        return count;
    }

    // true when the next level of the car is unlocked
    private final boolean isCarAvailable(int car) {
        // Car 3 and beyond have no level list, so they never count as available.
        if (car >= 3) {
            return false;
        }
        if (carProgress[car] >= carLevels[car].length) {
            return false;
        }
        // nextLevel is the car's next level index; each nonzero requirement names a level, counted
        // from 1, that must be done.
        int nextLevel = carLevels[car][carProgress[car]];
        for (int i = 0; i < levelRequirements[nextLevel].length; ++i) {
            int required;
            if ((required = levelRequirements[nextLevel][i]) != 0 && !levelDone[required - 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens a TextPanel box beneath the header and the selected car's portrait, inset by 5% of the
     * screen width (8 px on a 176 px screen). Below 128 px of height the vertical margins are
     * dropped. Setting dialogShown hands keys to the paging in update and makes draw overlay
     * drawDialog.
     */
    private final void showDialog(String text) {
        dialogShown = true;
        Image portrait = images[2 + selectedCar];
        int margin = GameMIDlet.SCREEN_W * 5 / 100;
        int x;
        int y;
        int width;
        int height;
        if (GameMIDlet.SCREEN_H < 128) {
            x = margin;
            y = headerHeight + portrait.getHeight();
            width = GameMIDlet.SCREEN_W - (margin << 1);
            height = GameMIDlet.SCREEN_H - headerHeight - portrait.getHeight();
        } else {
            x = margin;
            y = headerHeight + margin + portrait.getHeight();
            width = GameMIDlet.SCREEN_W - (margin << 1);
            height = GameMIDlet.SCREEN_H - (margin << 1) - headerHeight - portrait.getHeight();
        }
        // Colours are ARGB ints: black, white and mid grey, the same ones drawDialog paints.
        int[] colors = new int[3];
        colors[0] = -16777216;
        colors[1] = -1;
        colors[2] = -8421505;
        TextPanel.openBare(x, y, width, height, 0, 0, colors);
        TextPanel.setText(text);
    }

    /**
     * Central state switch: it zeroes time, tallyTime and interrupted, runs the entry setup of the
     * new state, then stores the state and refreshes the soft commands. The setup runs before
     * state is overwritten, which case 22 relies on to remember the previous state.
     */
    private final void setState(int newState) {
        time = 0;
        tallyTime = 0;
        interrupted = 0;
        switch (newState) {
        case 9:
            progress = 0;
            break;
        case 10:
            // Preselects the car with the fewest finished levels, the lowest index on ties; e.g.
            // progress 2, 1, 1 selects car 1.
            selectedCar = 0;
            for (int i = 0; i < 3; ++i) {
                if (carProgress[i] < carProgress[selectedCar]) {
                    selectedCar = i;
                }
            }
            // With no car unlocked, the screen switches to free browsing starting from car 0.
            if (!isCarAvailable(0) && !isCarAvailable(2) && !isCarAvailable(1)) {
                freeSelection = true;
                selectedCar = 0;
            }
            break;
        case 11: {
            String s = new String("");
            // Briefing text in mode 13 is the level intro, an extra text for levels 0 to 2, then
            // one goal text. The goal text is chosen in the order slot 1 goal, slot 3 goal, crash
            // goal, crash limit. The 300 in these texts matches the fixed target used with bit 8.
            if (AppState.mode() == 13) {
                s += n.a_7(96 + level);
                if (level < 3) {
                    s += n.a_7(93 + level);
                }
                if ((goalFlags & 2) != 0) {
                    String goal = new String("" + levelGoals[level][1]);
                    if ((goalFlags & 8) != 0) {
                        String limit = new String("300");
                        s += n.a(91, new String[] { goal, limit });
                    } else {
                        s += n.a(88, new String[] { goal });
                    }
                } else if ((goalFlags & 4) != 0) {
                    String goal = new String("" + levelGoals[level][2]);
                    if ((goalFlags & 8) != 0) {
                        String limit = new String("300");
                        s += n.a(90, new String[] { goal, limit });
                    } else {
                        s += n.a(87, new String[] { goal });
                    }
                } else if ((goalFlags & 1) != 0) {
                    String goal = new String("" + levelGoals[level][0]);
                    s += n.a(89, new String[] { goal });
                } else if ((goalFlags & 8) != 0) {
                    s += n.a_7(92);
                }
            } else {
                // Outside mode 13 the briefing depends on whether car 0 is driven, plus a further
                // text while any level is not done.
                if (currentCar() == 0) {
                    s += n.a_7(79);
                } else {
                    s += n.a_7(80);
                }
                boolean allDone = true;
                for (int i = 0; i < levelDone.length; ++i) {
                    if (!levelDone[i]) {
                        allDone = false;
                    }
                }
                if (!allDone) {
                    s += n.a_7(81);
                }
            }
            showDialog(s);
            break;
        }
        case 12: {
            // Result dialog in this order: all levels done; else goal reached on level 0; goal
            // reached with no upgrade reward; goal reached with a reward; or goal missed.
            boolean allDone = true;
            for (int i = 0; i < levelDone.length; ++i) {
                if (!levelDone[i]) {
                    allDone = false;
                }
            }
            if (allDone) {
                showDialog(n.a_7(59));
                break;
            }
            if (goalReached) {
                if (level == 0) {
                    showDialog(n.a_7(58));
                    break;
                }
                if (levelRewards[level][0] <= 0 && levelRewards[level][1] <= 0 && levelRewards[level][3] <= 0) {
                    showDialog(n.a_7(57));
                    break;
                }
                showDialog(n.a_7(56));
                break;
            }
            showDialog(n.a_7(55));
            break;
        }
        case 15: {
            // The extra dialog shows only while savedTotal is 0 or less, before any ranking total
            // has been stored.
            if (savedTotal <= 0) {
                showDialog(n.a_7(71));
            }
            int total = bestScores[0] + bestScores[1] + bestScores[2] + bonusScore;
            rankText = n.a(70, new String[] { "" + total });
            break;
        }
        case 16:
            TextPanel.openBox(null, n.a_7(60), 1, 0, 0, GameMIDlet.SCREEN_W, GameMIDlet.SCREEN_H, null);
            TextPanel.setText(n.a_7(61));
            break;
        case 18:
            showDialog(n.a_7(83));
            break;
        case 19:
            showDialog(n.a_7(85));
            break;
        case 20:
            TextPanel.openBox(null, n.a_7(64), 1, 0, 0, GameMIDlet.SCREEN_W, GameMIDlet.SCREEN_H, null);
            TextPanel.setText(n.a_7(65));
            break;
        case 22:
            // Entering pause stops audio and remembers the current state before it is overwritten
            // below. It then opens a three-row list handed to mainScreen, whose chosen row
            // resumeFromPause reads.
            System.gc();
            synchronized (audio) {
                audio.stop();
            }
            pausedState = state;
            TextPanel.openList(3, null, n.a_7(37), 0, 0, 0, GameMIDlet.SCREEN_W, GameMIDlet.SCREEN_H, null);
            TextPanel.setRow(0, null, n.a_7(38), 0);
            TextPanel.setRow(1, null, n.a_7(39), 0);
            TextPanel.setRow(2, null, n.a_7(40), 0);
            mainScreen.takeList(0, 3, null);
            break;
        default:
            break;
        }
        state = newState;
        updateCommands();
    }

    /**
     * Configures the engine for the current car and level and clears all race scores, timers and
     * messages. It returns false if an interruption is pending or the final engine call fails, and
     * update then falls back to state 13.
     */
    private final boolean startLevel() {
        if (!reportProgress(0)) {
            return false;
        }
        final int car = currentCar();
        if (AppState.mode() == 13) {
            updateGoalFlags();
            final int upgrade1 = upgrades[car][1];
            final int upgrade3 = upgrades[car][3];
            final int upgrade0 = upgrades[car][0];
            // Mode 13 passes the crash goal negated and the goal bits; the other mode passes the
            // HUD height and, for car 0, the values 104 and 32.
            engine.a(car, upgrade1, upgrade3, upgrade0, -levelGoals[level][0], 0, goalFlags);
        } else {
            final int upgrade1 = upgrades[car][1];
            final int upgrade3 = upgrades[car][3];
            final int upgrade0 = upgrades[car][0];
            int startValue = 0;
            int extraValue = 0;
            if (car == 0) {
                startValue = 104;
                extraValue = 32;
            }
            engine.a(car, upgrade1, upgrade3, upgrade0, startValue, hudHeight, extraValue);
            // Comment texts are reloaded for every race outside mode 13; handleEvent indexes them
            // by rating.
            comments[0] = n.a_7(73);
            comments[1] = n.a_7(74);
            comments[2] = n.a_7(75);
            comments[3] = n.a_7(76);
            comments[4] = n.a_7(78);
            comments[5] = n.a_7(77);
        }
        scores[2] = 0;
        scores[3] = 0;
        scores[1] = 0;
        scores[0] = 0;
        previousScores[2] = 0;
        previousScores[3] = 0;
        previousScores[1] = 0;
        previousScores[0] = 0;
        hudDirty = true;
        // Dropping messageLines ends any message left over from the previous race.
        messageLines = null;
        messageLine = 0;
        charging = false;
        targetReached = false;
        boostTimer = 0;
        goalFlashTimer = 0;
        goalReached = false;
        // The race target is the first entry of the car's high-score table at this moment.
        targetScore = highScores.entry(car, 0)[0];
        if (!engine.b()) {
            return false;
        }
        return true;
    }

    /**
     * Replaces the HUD message with text wrapped to the strip width, unless a locked message is
     * still showing and force is false; it restarts the one-second line timer.
     */
    private void showMessage(final String text, final boolean force) {
        if (messageLines != null && messageLocked && !force) {
            return;
        }
        final Image portrait = images[2 + currentCar()];
        int unused = 0;
        final int height = portrait.getHeight();
        // Lines wrap to the screen width minus the portrait height plus a quarter of it; a 32 px
        // portrait leaves SCREEN_W - 40.
        messageLines = TextPanel.wrap(text, GameMIDlet.SCREEN_W - (0 + (height + (height >> 3 << 1))), plainFont);
        messageTime = 0;
        messageLine = 0;
        hudDirty = true;
    }

    /**
     * Mode 13 takes the car from the current level; other modes map option 11 values 3, 4 and 5 to
     * cars 0, 1 and 2, and any other value to car 0.
     */
    private int currentCar() {
        int car = 0;
        if (AppState.mode() == 13) {
            car = levelCar[level];
        } else {
            switch (AppState.option(11)) {
            case 3:
                car = 0;
                break;
            case 4:
                car = 1;
                break;
            case 5:
                car = 2;
                break;
            default:
                break;
            }
        }
        return car;
    }

    /**
     * Ends a race: the four slots are summed into the race total, which raises the car's best
     * score if higher. Outside cheat mode the total goes to the car's table, and table 3 gets the
     * sum of the three tables' top entries plus bonusScore. Mode 13 also records a reached goal
     * and shows the result dialog; other modes go straight to the tally.
     */
    private void finishLevel() {
        final int car = currentCar();
        final int[] result = new int[] { scores[2] + scores[3] + scores[1] + scores[0] };
        if (result[0] > bestScores[car]) {
            bestScores[car] = result[0];
        }
        if (AppState.mode() == 13) {
            if (!cheatMode) {
                final int rank = highScores.submit(car, result, null);
                if (rank == 1 && level >= 3) {
                    MathUtil.nextRandom();
                }
                final int[] first = highScores.entry(0, 0);
                final int[] second = highScores.entry(1, 0);
                final int[] third = highScores.entry(2, 0);
                highScores.submit(3, new int[] { first[0] + second[0] + third[0] + bonusScore }, null);
            }
            // A reached goal marks the level done and raises each upgrade type to the level's
            // reward without lowering it; e.g. owned 2 with reward 1 stays 2.
            if (goalReached) {
                levelDone[level] = true;
                if (levelRewards[level][0] > upgrades[car][0]) {
                    upgrades[car][0] = levelRewards[level][0];
                }
                if (levelRewards[level][3] > upgrades[car][3]) {
                    upgrades[car][3] = levelRewards[level][3];
                }
                if (levelRewards[level][1] > upgrades[car][1]) {
                    upgrades[car][1] = levelRewards[level][1];
                }
                // The progress counter of selectedCar is advanced, moving that car to its next
                // entry in carLevels.
                ++carProgress[selectedCar];
            }
            // Progress is saved before the result dialog opens, so quitting there keeps it.
            saveProgress();
            setState(12);
            return;
        }
        if (!cheatMode) {
            highScores.submit(car, result, null);
            final int[] first = highScores.entry(0, 0);
            final int[] second = highScores.entry(1, 0);
            final int[] third = highScores.entry(2, 0);
            highScores.submit(3, new int[] { first[0] + second[0] + third[0] + bonusScore }, null);
        }
        saveProgress();
        setState(14);
    }

    // 0, 1 or 2 depending on how close value gets to max
    private int rating(final int value, final int max) {
        // half and most are 50% and 90% of max; with max 170, a value of 84 rates 0, 100 rates 1
        // and 153 rates 2.
        final int half = max * 50 / 100;
        final int most = max * 90 / 100;
        if (value < half) {
            return 0;
        }
        if (value < most) {
            return 1;
        }
        return 2;
    }

    public final int scaleBySpeed(final int points) {
        // Scales points by the square of speed / top speed; at a ratio of 0.5, 170 becomes 42.
        final float factor = engine.playerCar.speed / Car.topSpeed;
        return (int)(points * factor * factor);
    }

    /**
     * Event entry point for the engine. Events are dropped unless a race (state 8) is running,
     * which also blocks further events once finishLevel has left state 8.
     */
    public final void d(final int event, final int value) {
        if (state != 8) {
            return;
        }
        handleEvent(event, value);
    }

    /**
     * Applies one race event: 0 ends a charge, 1 and 2 add speed-scaled points to slots 1 and 0, 4
     * starts a charge, 5 turns the charge into slot 3 points, 6 and 8 add value to slot 2, and 9
     * ends the race. Afterwards mode 15 checks the target score and other modes check the level
     * goals.
     */
    private void handleEvent(final int event, final int value) {
        switch (event) {
        case 0:
            if (AppState.mode() == 15) {
                showMessage(comments[5], true);
            }
            charging = false;
            break;
        case 1: {
            final int points = scaleBySpeed(170);
            // Each scoring event first snapshots all slots, so previousScores differs from scores
            // only in the slot just raised.
            previousScores[0] = scores[0];
            previousScores[2] = scores[2];
            previousScores[3] = scores[3];
            previousScores[1] = scores[1];
            scores[1] += points;
            if (AppState.mode() == 13) {
                if ((goalFlags & 2) != 0) {
                    showPopup(points, 1000, 1, false);
                }
                break;
            }
            // Outside mode 13 the comment is picked by how close the points come to the maximum of
            // 170.
            showMessage(comments[0 + rating(points, 170)], false);
            showPopup(points, 1000, 1, false);
            break;
        }
        case 2: {
            final int points = scaleBySpeed(40);
            previousScores[0] = scores[0];
            previousScores[2] = scores[2];
            previousScores[3] = scores[3];
            previousScores[1] = scores[1];
            scores[0] += points;
            if (AppState.mode() == 15) {
                showPopup(points, 1000, 0, false);
            }
            // A boost restarts the 2000 ms boost display even if one is already running.
            boostTimer = 2000;
            break;
        }
        case 4:
            charging = true;
            chargeTime = 0;
            chargeSpeed = engine.a_4();
            break;
        case 5: {
            charging = false;
            // Charge points grow by 80 per second and scale with the value sampled at charge
            // start: 1500 ms gives 120, which a value of 33333 keeps at 120 points and a value of
            // 16667 halves to 60.
            final int charge = chargeTime * 80 / 1000;
            final int points = charge * chargeSpeed / 33333;
            previousScores[0] = scores[0];
            previousScores[2] = scores[2];
            previousScores[3] = scores[3];
            previousScores[1] = scores[1];
            scores[3] += points;
            if (AppState.mode() == 13) {
                if ((goalFlags & 4) != 0) {
                    showPopup(points, 1000, 3, false);
                }
                break;
            }
            showMessage(comments[0 + rating(points, 240)], false);
            showPopup(points, 1000, 3, false);
            break;
        }
        case 6:
            previousScores[0] = scores[0];
            previousScores[2] = scores[2];
            previousScores[3] = scores[3];
            previousScores[1] = scores[1];
            scores[2] += value;
            if (AppState.mode() == 13) {
                if ((goalFlags & 1) != 0) {
                    showPopup(value, 1000, 2, false);
                }
                break;
            }
            showMessage(comments[0 + rating(value, 160)], false);
            showPopup(value, 1000, 2, false);
            break;
        case 8:
            previousScores[0] = scores[0];
            previousScores[2] = scores[2];
            previousScores[3] = scores[3];
            previousScores[1] = scores[1];
            scores[2] += value;
            if (AppState.mode() == 15) {
                // Event 8 rates against 300 and picks text 73 plus the rating directly; these are
                // the ids startLevel loads into comments 0 to 2.
                showMessage(n.a_7(73 + rating(value, 300)), false);
            }
            showPopup(value, 1000, 2, true);
            break;
        case 9:
            // finishLevel leaves state 8, so d ignores any events after this one.
            finishLevel();
            playSound(43);
            break;
        default:
            break;
        }
        // Mode 15 only tracks the target score: passing it forces comment 4 once per race.
        if (AppState.mode() == 15) {
            final int total = scores[0] + scores[1] + scores[3] + scores[2];
            if (total > targetScore && !targetReached) {
                showMessage(comments[4], true);
                targetReached = true;
            }
            return;
        }
        // Checked after every event. Once goalReached is set it stays set until startLevel clears
        // it, and it starts a 5000 ms goal flash.
        if (!goalReached) {
            // Bit 8 replaces the crash goal with a fixed 300. All three conditions must hold, so a
            // goal of 0 is met at once.
            final int crashGoal = ((goalFlags & 8) != 0) ? 300 : levelGoals[level][0];
            if (scores[2] >= crashGoal && scores[3] >= levelGoals[level][2] && scores[1] >= levelGoals[level][1]) {
                goalReached = true;
                goalFlashTimer = 5000;
            }
        }
    }

    /**
     * State 24 paints only this text, and runGame returns false from then on.
     */
    public final void showError(final String text) {
        this.state = 24;
        this.errorText = text;
    }

    /**
     * Per-frame logic: an open dialog first consumes the keys for paging, then the current state's
     * handler runs, and most handlers clear the keys afterwards so each press acts once. Errors
     * switch to state 24 with the prefix "lu:".
     */
    public final void update(final int elapsed, final int arg) {
        try {
            time += elapsed;
            if (dialogShown) {
                // Fire or down pages forward and closes the dialog on its last page, up pages
                // back; keys are cleared here so the press that closes a dialog does not also act
                // on the state below.
                if (fireKey) {
                    if (TextPanel.isLastPage()) {
                        TextPanel.close();
                        dialogShown = false;
                    } else {
                        TextPanel.turnPage(1);
                    }
                } else if (upKey) {
                    TextPanel.turnPage(-1);
                } else if (downKey) {
                    if (TextPanel.isLastPage()) {
                        TextPanel.close();
                        dialogShown = false;
                    } else {
                        TextPanel.turnPage(1);
                    }
                } else {
                    TextPanel.turnPage(0);
                }
                clearKeys();
            }
            switch (state) {
            case 8: {
                // Every 1000 ms the next message line becomes current; after the last one the
                // message is dropped.
                if (messageLines != null) {
                    messageTime += elapsed;
                    if (messageTime > 1000) {
                        messageTime = 0;
                        ++messageLine;
                        messageLines[messageLine - 1] = null;
                        if (messageLine >= messageLines.length) {
                            messageLine = 0;
                            messageLines = null;
                        }
                        hudDirty = true;
                    }
                }
                final long now;
                // Same fixed-step clock as the intro: one engine step and 50 ms of timer countdown
                // per 50 ms of lag, with backlogs over 200 ms dropped.
                if ((now = System.currentTimeMillis()) > lastTick + 200L) {
                    lastTick = now - 1L;
                }
                while (now > lastTick) {
                    engine.a(leftKey, rightKey);
                    engine.b_2();
                    if (goalFlashTimer > 0) {
                        goalFlashTimer -= 50;
                    }
                    if (boostTimer > 0) {
                        boostTimer -= 50;
                    }
                    if (charging) {
                        chargeTime += 50;
                    }
                    if (popupTimer > 0) {
                        popupTimer -= 50;
                        if (popupTimer < 0) {
                            popupTimer = 0;
                        }
                    }
                    lastTick += 50L;
                }
                // Once the goal is met, the skip key ends the race at once by sending charge end
                // and finish through d.
                if (goalReached && skipKey) {
                    goalFlashTimer = 0;
                    d(0, 1);
                    d(9, 0);
                }
                break;
            }
            case 9:
                // A successful start begins the race with its car sound and a fresh clock; a
                // refused start goes to upgrade screen 13, where fire retries.
                if (startLevel()) {
                    setState(8);
                    playSound(44 + currentCar());
                    clearKeys();
                    lastTick = System.currentTimeMillis();
                    break;
                }
                setState(13);
                break;
            case 10:
                if (!dialogShown) {
                    updateCarSelection();
                    clearKeys();
                }
                break;
            case 11:
                if (!dialogShown) {
                    setState(13);
                }
                clearKeys();
                break;
            case 12:
                // After the result dialog: all levels done goes to 23, a finished level with a
                // reward shows the new upgrades in 17, and anything else goes to tally 14.
                if (!dialogShown) {
                    boolean rewarded = false;
                    if (levelRewards[level][0] > 0 || levelRewards[level][3] > 0 || levelRewards[level][1] > 0) {
                        rewarded = true;
                    }
                    boolean allDone = true;
                    for (int i = 0; i < levelDone.length; ++i) {
                        if (!levelDone[i]) {
                            allDone = false;
                        }
                    }
                    if (allDone) {
                        setState(23);
                    } else if (levelDone[level] && rewarded) {
                        setState(17);
                    } else {
                        setState(14);
                    }
                }
                clearKeys();
                break;
            case 13:
                if (!dialogShown && fireKey) {
                    setState(9);
                }
                clearKeys();
                break;
            case 14: {
                tallyTime += elapsed;
                // skip the count-up of empty score lines
                switch (tallyTime / 750) {
                case 0:
                    if (scores[0] <= 0) {
                        tallyTime = 750;
                    }
                    break;
                case 1:
                    if (scores[1] <= 0) {
                        tallyTime = 1500;
                    }
                    break;
                case 2:
                    if (scores[2] <= 0) {
                        tallyTime = 2250;
                    }
                    break;
                case 3:
                    if (scores[3] <= 0) {
                        tallyTime = 3000;
                    }
                    break;
                default:
                    break;
                }
                // The first fire press jumps to the end of the count-up; a press after that moves
                // to the ranking.
                if (fireKey) {
                    int unused = 0;
                    if (tallyTime < 3000) {
                        tallyTime = 3000;
                    } else {
                        showRanking();
                    }
                }
                clearKeys();
                break;
            }
            case 15:
                // Leaving the ranking stores the current total as savedTotal, so bricks grow in
                // only for points gained after this visit. Mode 13 then returns to car choice, or
                // to the menu once every level is done. Mode 15 opens yes/no box 16, and mode 16
                // returns to the menu.
                if (!dialogShown && fireKey) {
                    savedTotal = bestScores[0] + bestScores[1] + bestScores[2] + bonusScore;
                    switch (AppState.mode()) {
                    case 13: {
                        boolean allDone = true;
                        for (int i = 0; i < levelDone.length; ++i) {
                            if (!levelDone[i]) {
                                allDone = false;
                            }
                        }
                        if (allDone) {
                            pendingAction = 2;
                            break;
                        }
                        setState(10);
                        break;
                    }
                    case 15:
                        setState(16);
                        break;
                    case 16:
                        pendingAction = 2;
                        break;
                    default:
                        break;
                    }
                }
                clearKeys();
                break;
            case 16:
                TextPanel.turnPage(0);
                clearKeys();
                break;
            case 17:
                if (fireKey) {
                    setState(14);
                }
                clearKeys();
                break;
            case 18:
                if (!dialogShown) {
                    setState(10);
                    returnAction = 1;
                    pendingAction = 3;
                }
                clearKeys();
                break;
            case 19:
                if (!dialogShown) {
                    setState(15);
                }
                clearKeys();
                break;
            case 20:
                TextPanel.turnPage(0);
                clearKeys();
                break;
            // Pause: mainScreen updates the list, and leaving it goes through keyPressed or
            // onCommand.
            case 22:
                TextPanel.turnPage(0);
                mainScreen.update(elapsed, arg);
                clearKeys();
                break;
            case 23:
                if (fireKey) {
                    setState(17);
                }
                clearKeys();
                break;
            default:
                break;
            }
        }
        catch (Throwable error) {
            showError("lu:" + error.toString());
        }
    }

    private final void showRanking() {
        setState(15);
    }

    /**
     * Up and down move to the nearest available car below or above. In free selection, when none
     * is found, they step through cars 0 to 2 with wrap-around. Fire confirms only outside free
     * selection.
     */
    private final void updateCarSelection() {
        if (upKey) {
            boolean found = false;
            for (int i = selectedCar - 1; i >= 0; --i) {
                if (isCarAvailable(i)) {
                    selectedCar = i;
                    found = true;
                    break;
                }
            }
            if (!found && freeSelection) {
                if (selectedCar == 0) {
                    selectedCar = 2;
                } else {
                    --selectedCar;
                }
            }
        }
        if (downKey) {
            boolean found = false;
            for (int i = selectedCar + 1; i < 4; ++i) {
                if (isCarAvailable(i)) {
                    selectedCar = i;
                    found = true;
                    break;
                }
            }
            if (!found && freeSelection) {
                if (selectedCar == 2) {
                    selectedCar = 0;
                } else {
                    ++selectedCar;
                }
            }
        }
        if (fireKey && !freeSelection) {
            selectCar();
        }
    }

    /**
     * With no car available at all, it returns to the menu. Otherwise an available selection loads
     * that car's next level into level and opens its briefing.
     */
    private final void selectCar() {
        boolean anyAvailable = false;
        for (int i = 0; i < 4; ++i) {
            if (isCarAvailable(i)) {
                anyAvailable = true;
                break;
            }
        }
        if (!anyAvailable) {
            playSound(43);
            pendingAction = 2;
            return;
        }
        if (isCarAvailable(selectedCar)) {
            if (selectedCar == 3) {
                setState(18);
                return;
            }
            level = carLevels[selectedCar][carProgress[selectedCar]];
            updateGoalFlags();
            setState(11);
        }
    }

    // bit 1: crash goal, 2: first goal, 4: charge goal, 8: crash limit of 300
    private final void updateGoalFlags() {
        // Recomputed from scratch on each call; e.g. goals -1, 500, 0 give 2 | 8 = 10, so the race
        // needs 500 in slot 1 and 300 in slot 2.
        goalFlags = 0;
        if (levelGoals[level][0] > 0) {
            goalFlags |= 1;
        }
        if (levelGoals[level][1] > 0) {
            goalFlags |= 2;
        }
        if (levelGoals[level][2] > 0) {
            goalFlags |= 4;
        }
        if (levelGoals[level][0] < 0) {
            goalFlags |= 8;
        }
    }

    /**
     * Hides all seven soft commands, then shows the set for the current state. That is menu during
     * the race, OK and back on car choice (no OK in free selection), and start and back before a
     * level. Boxes 16 and 20 get yes and no, and pause gets OK.
     */
    private final void updateCommands() {
        canvas.hideCommand(cancelCommand);
        canvas.hideCommand(backCommand);
        canvas.hideCommand(okCommand);
        canvas.hideCommand(noCommand);
        canvas.hideCommand(startCommand);
        canvas.hideCommand(yesCommand);
        canvas.hideCommand(menuCommand);
        switch (state) {
        case 8:
            canvas.showCommand(menuCommand, menuIcon);
            break;
        case 10:
            if (!freeSelection) {
                canvas.showCommand(okCommand, null);
            }
            canvas.showCommand(backCommand, null);
            return;
        case 13:
            canvas.showCommand(startCommand, null);
            canvas.showCommand(backCommand, null);
            return;
        case 16:
        case 20:
            canvas.showCommand(yesCommand, null);
            canvas.showCommand(noCommand, null);
            return;
        case 22:
            canvas.showCommand(okCommand, null);
            return;
        default:
            break;
        }
    }

    protected final void tick(int elapsed, int arg) {
        time += elapsed;
        AppState.drawBackdrop = true;
    }

    /**
     * Paints the backdrop plus coloured two-pixel rules at y 40 and 42 and along the bottom edge.
     */
    protected final void drawHud(final Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(12259072);
        graphics.fillRect(0, 40, GameMIDlet.SCREEN_W, 2);
        graphics.setColor(16770623);
        graphics.fillRect(0, 42, SCREEN_W, 2);
        graphics.fillRect(0, -0 + SCREEN_H - 1, SCREEN_W, 2);
    }

    private void clearKeys() {
        upKey = false;
        downKey = false;
        leftKey = false;
        rightKey = false;
        fireKey = false;
        skipKey = false;
    }

    // 1 up, 2 down, 3 left, 4 right, 5 fire, 6 skip
    private int mapKey(final int keyCode, final int action) {
        // Number keys are checked first ('0', '2', '4', '5', '6', '8' by character code); any
        // other key falls back to its MIDP game action, where UP, LEFT, RIGHT, DOWN and FIRE are
        // 1, 2, 5, 6 and 8.
        int key = -1;
        switch (keyCode) {
        case 48:
            key = 6;
            break;
        case 50:
            key = 1;
            break;
        case 52:
            key = 3;
            break;
        case 53:
            key = 5;
            break;
        case 54:
            key = 4;
            break;
        case 56:
            key = 2;
            break;
        default:
            switch (action) {
            case 1:
                key = 1;
                break;
            case 2:
                key = 3;
                break;
            case 5:
                key = 4;
                break;
            case 6:
                key = 2;
                break;
            case 8:
                key = 5;
                break;
            default:
                break;
            }
            break;
        }
        return key;
    }

    /**
     * Updates the held-key flags, then applies handling for special states. In cheat mode during a
     * race, digits '1', '2', '3', '7' and '9' inject events 6, 1, 8, 4 and 5. On pause, keys go to
     * the list or resume, and on the ranking screen each key feeds cheatCode.
     */
    public final void keyPressed(final int keyCode, final int action) {
        if (cheatMode && state == 8) {
            if (keyCode == 49) {
                d(6, 100);
            }
            if (keyCode == 50) {
                d(1, 0);
            }
            if (keyCode == 51) {
                d(8, 100);
            }
            if (keyCode == 55) {
                d(4, 0);
            }
            if (keyCode == 57) {
                d(5, 0);
            }
        }
        switch (mapKey(keyCode, action)) {
        case 1:
            upKey = true;
            break;
        case 2:
            downKey = true;
            break;
        case 3:
            leftKey = true;
            break;
        case 4:
            rightKey = true;
            break;
        case 5:
            fireKey = true;
            break;
        case 6:
            skipKey = true;
            break;
        default:
            break;
        }
        if (state == 22) {
            // During pause, key '5' or FIRE resumes; all other keys go to mainScreen.keyPressed.
            if (keyCode != 53 && action != 8) {
                mainScreen.keyPressed(keyCode, action);
            } else {
                resumeFromPause();
            }
        }
        if (state == 15) {
            // the last key presses on the ranking screen unlock the cheat mode
            cheatCode <<= 4;
            // Only the low four bits of each key code are kept and the shift drops the oldest, so
            // the value reflects the last eight keys pressed on this screen.
            cheatCode |= (keyCode & 0xF);
            if (cheatCode == 927478567) {
                cheatMode = true;
                clearKeys();
                showDialog(n.a_7(72));
            }
        }
    }

    /**
     * Clears the flag of the released key, using the same mapping as keyPressed.
     */
    public final void keyReleased(final int keyCode, final int action) {
        switch (mapKey(keyCode, action)) {
        case 1:
            upKey = false;
            return;
        case 2:
            downKey = false;
            return;
        case 3:
            leftKey = false;
            return;
        case 4:
            rightKey = false;
            return;
        case 5:
            fireKey = false;
            return;
        case 6:
            skipKey = false;
            break;
        default:
            break;
        }
    }

    /**
     * Menu opens pause. No or back sends car choice and box 16 to the menu. From the upgrade
     * screen it goes to car choice once level 0 is done, otherwise to the menu, and from box 20
     * back to the ranking. Yes, OK or start confirms the current state.
     */
    public final void onCommand(final Command command) {
        if (command == menuCommand) {
            setState(22);
            return;
        }
        if (command != yesCommand && command != okCommand && command != startCommand) {
            if (command == noCommand || command == backCommand) {
                switch (state) {
                case 10:
                    pendingAction = 2;
                    break;
                case 13:
                    if (AppState.mode() == 15) {
                        pendingAction = 2;
                        return;
                    }
                    if (!levelDone[0]) {
                        pendingAction = 2;
                        return;
                    }
                    setState(10);
                    return;
                case 16:
                    pendingAction = 2;
                    return;
                case 20:
                    setState(15);
                    return;
                default:
                    break;
                }
            }
            return;
        }
        switch (state) {
        case 10:
            selectCar();
            break;
        case 13:
            setState(9);
            break;
        case 16:
            setState(9);
            break;
        case 17:
            setState(14);
            break;
        case 20:
            // Box 20 yes sets highScores.firstTable to the current mode, sets option 7 and asks
            // beforeUpdate to show AppState screen 2; returnAction 2 keeps enter from briefing
            // again on return.
            canvas.hideCommand(yesCommand);
            highScores.firstTable = AppState.mode();
            AppState.setOption(7, 1);
            pendingAction = 4;
            returnAction = 2;
            break;
        case 22:
            resumeFromPause();
            break;
        default:
            break;
        }
    }

    /**
     * Paints states 7 and above, each through its own helper; an open dialog is drawn last so it
     * covers the screen. Errors switch to state 24 with the prefix "dd:".
     */
    public final void draw(final Graphics graphics, final boolean full) {
        try {
            switch (state) {
            case 7:
                TextPanel.draw(graphics);
                break;
            case 8:
                engine.a(graphics);
                drawRaceHud(graphics);
                break;
            case 9:
                drawLoading(graphics);
                break;
            case 10:
                drawCarSelection(graphics);
                break;
            case 11:
                drawLockedScreen(graphics);
                break;
            case 12:
                drawInfoScreen(graphics);
                break;
            case 13:
                drawUpgrades(graphics, false);
                break;
            case 14:
                drawScoreTally(graphics);
                break;
            case 15:
                drawRanking(graphics);
                break;
            case 16:
                drawBackground(graphics);
                TextPanel.draw(graphics);
                break;
            case 17:
                drawUpgrades(graphics, true);
                break;
            case 18:
                drawLockedScreen(graphics);
                break;
            case 19:
                drawInfoScreen(graphics);
                break;
            case 20:
                drawBackground(graphics);
                TextPanel.draw(graphics);
                break;
            case 22:
                engine.a(graphics);
                // Pause overlay: the race frame is covered with images[19] tiled every 12 px
                // before the list is drawn.
                for (int y = 0; y < SCREEN_H; y += 12) {
                    for (int x = 0; x < SCREEN_W; x += 12) {
                        graphics.drawImage(images[19], x, y, 20);
                    }
                }
                AppState.drawBackdrop = true;
                TextPanel.draw(graphics);
                break;
            case 23:
                drawBackground(graphics);
                engine.b(graphics);
                drawTitleBar(graphics, 66);
                drawContinueArrow(graphics);
                break;
            case 24:
                graphics.setColor(65793);
                graphics.fillRect(0, 0, GameMIDlet.SCREEN_W, GameMIDlet.SCREEN_H);
                graphics.setFont(errorFont);
                graphics.setColor(-16843010);
                graphics.drawString(errorText, 0, 0, 20);
                break;
            default:
                break;
            }
            if (dialogShown) {
                drawDialog(graphics);
            }
        }
        catch (Throwable error) {
            showError("dd:" + error.toString());
        }
    }

    // dialog box with the driver portrait and a speech-bubble tip
    private void drawDialog(final Graphics graphics) {
        // The portrait stands centred on the box top. The box gets a black shadow offset by half
        // its left margin, plus a grey border. The tip is a stack of 2 px rows widening by 1 px
        // each, e.g. a 32 px portrait gives an 8 px tip of 4 rows.
        Image portrait;
        if (AppState.mode() == 13) {
            portrait = images[2 + selectedCar];
        } else {
            final int car = currentCar();
            portrait = images[2 + car];
        }
        final int tipSize = portrait.getHeight() >> 2;
        final int centerX = TextPanel.boxX + (TextPanel.boxWidth >> 1);
        final int tipBottom = TextPanel.boxY + 1;
        final int tipTop = tipBottom - tipSize;
        final int tipX = centerX + (tipSize >> 1);
        final int shadow = TextPanel.boxX >> 1;
        graphics.drawImage(portrait, centerX, TextPanel.boxY - (tipSize >> 2), 33);
        graphics.setColor(-16777216);
        graphics.fillRoundRect(TextPanel.boxX + shadow, TextPanel.boxY + shadow, TextPanel.boxWidth, TextPanel.boxHeight, 30, 30);
        graphics.setColor(-8421505);
        graphics.fillRoundRect(TextPanel.boxX, TextPanel.boxY, TextPanel.boxWidth, TextPanel.boxHeight, 30, 30);
        graphics.setColor(-1);
        graphics.fillRoundRect(TextPanel.boxX + 1, TextPanel.boxY + 1, TextPanel.boxWidth - 2, TextPanel.boxHeight - 2, 30, 30);
        int lineWidth = 1;
        for (int lineY = tipTop; lineY < tipBottom; lineY += 2) {
            graphics.fillRect(tipX, lineY, lineWidth, 2);
            ++lineWidth;
        }
        graphics.setColor(-8421505);
        graphics.fillRect(tipX - 1, tipTop - 1, 1, tipSize + 1);
        graphics.drawLine(tipX - 1, tipTop - 1, tipX + (tipSize >> 1), tipTop + (tipSize - 1));
        TextPanel.draw(graphics);
        TextPanel.turnPage(0);
    }

    /**
     * In mode 15 it paints the message strip with the car's portrait and counts down to
     * targetScore, switching to the race total once the target is passed. In mode 13 it lists one
     * row per goal bit. Both modes then draw the speed bar, boost, popup, live charge points and
     * the goal flash.
     */
    private void drawRaceHud(final Graphics graphics) {
        final Image icons = images[6];
        final Image speedBar = images[14];
        final Image boostImage = images[15];
        final int iconWidth = icons.getWidth() / 5;
        final int iconHeight = icons.getHeight();
        if (AppState.mode() == 15) {
            final int car = currentCar();
            int background = 0;
            int foreground = 0;
            int unused = 0;
            switch (car) {
            case 0:
                background = -2835906;
                foreground = -9543392;
                break;
            case 1:
                background = -12415623;
                foreground = -9640507;
                break;
            case 2:
                background = -3331245;
                foreground = -19770;
                break;
            default:
                break;
            }
            final Image portrait = images[2 + car];
            // The strip is repainted only when hudDirty is set, as a new message or line arrives.
            if (hudDirty) {
                if (messageLines != null) {
                    int unusedOffset = 0;
                    final int portraitWidth = portrait.getWidth();
                    final int textStart = 0 + ((portraitWidth >> 1) + (portraitWidth >> 2));
                    graphics.setColor(background);
                    graphics.fillRect(0, 0, GameMIDlet.SCREEN_W, hudHeight);
                    graphics.setColor(foreground);
                    drawScrollingText(messageLines[messageLine], (GameMIDlet.SCREEN_W >> 1) + (textStart >> 1), hudHeight >> 1, GameMIDlet.SCREEN_W - textStart, graphics, false);
                } else {
                    graphics.setColor(background);
                    graphics.fillRect(0, 0, GameMIDlet.SCREEN_W, hudHeight - 1);
                }
                graphics.setColor(-16777216);
                graphics.fillRect(0, hudHeight - 1, GameMIDlet.SCREEN_W, 1);
                final int portraitWidth = portrait.getWidth();
                final int frameWidth = (portraitWidth >> 1) + (portraitWidth >> 2);
                portrait.getHeight();
                graphics.setClip(0, 0, frameWidth, hudHeight - 1);
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, frameWidth + 1, hudHeight);
                graphics.drawImage(portrait, frameWidth >> 1, hudHeight >> 1, 3);
                graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                hudDirty = false;
            }
            final int previousTotal = previousScores[1] + previousScores[2] + previousScores[3] + previousScores[0];
            int total = scores[1] + scores[2] + scores[3] + scores[0];
            int remaining = targetScore - total;
            final int previousRemaining = targetScore - previousTotal;
            final int numberY = hudHeight + (GameMIDlet.SCREEN_H >> 5);
            if (remaining > 0) {
                if (popupTimer > 0) {
                    // While the popup runs, the number slides from the old value; e.g. remaining
                    // 300, previous 500 and popupTimer 500 show 400.
                    remaining += (previousRemaining - remaining) * popupTimer / 1000;
                }
                drawNumber(graphics, "" + remaining, GameMIDlet.SCREEN_W >> 2, numberY, 20, 0);
            } else {
                if (popupTimer > 0) {
                    total -= (total - previousTotal) * popupTimer / 1000;
                }
                drawNumber(graphics, "" + total, GameMIDlet.SCREEN_W >> 2, numberY, 20, 0);
            }
        } else {
            final int goalX = SCREEN_W >> 6;
            int goalY = SCREEN_H >> 5;
            int unused1 = 0;
            int unused2 = 0;
            int unused3 = 0;
            int unused4 = 0;
            if ((goalFlags & 2) != 0) {
                drawFrame(graphics, images[6], goalX, goalY, 5, 1);
                drawGoal(graphics, 1, 1, goalY);
                goalY += images[6].getHeight();
            }
            if ((goalFlags & 1) != 0) {
                drawFrame(graphics, images[6], goalX, goalY, 5, 2);
                drawGoal(graphics, 0, 2, goalY);
                goalY += images[6].getHeight();
            }
            if ((goalFlags & 4) != 0) {
                drawFrame(graphics, images[6], goalX, goalY, 5, 3);
                drawGoal(graphics, 2, 3, goalY);
                goalY += images[6].getHeight();
            }
            if ((goalFlags & 8) != 0) {
                drawFrame(graphics, images[6], goalX, goalY, 5, 2);
                drawGoal(graphics, 3, 2, goalY);
            }
        }
        final int barWidth = speedBar.getWidth();
        final int barHeight = speedBar.getHeight() >> 1;
        final int barX = GameMIDlet.SCREEN_W - barWidth - (GameMIDlet.SCREEN_W >> 5);
        int barY;
        if (AppState.mode() == 13) {
            barY = GameMIDlet.SCREEN_H >> 5;
        } else {
            barY = hudHeight + (GameMIDlet.SCREEN_H >> 5);
        }
        // The fill grows with the square of the engine value over 31666, so half that value fills
        // about a quarter of the bar.
        final int fillWidth = barWidth * (engine.a_4() * engine.a_4() / 31666) / 31666;
        // The bar image holds the empty bar in its top half and the full bar in its bottom half;
        // the full half is drawn over the empty one, clipped to fillWidth.
        graphics.setClip(barX, barY + (barHeight >> 1), barWidth, barHeight);
        graphics.drawImage(speedBar, barX, barY + (barHeight >> 1), 20);
        graphics.setClip(barX, barY + (barHeight >> 1), fillWidth, barHeight);
        graphics.drawImage(speedBar, barX, barY - barHeight + (barHeight >> 1), 20);
        if (boostTimer > 0) {
            final int boostWidth = boostImage.getWidth();
            final int boostHeight = boostImage.getHeight() / 3;
            // Three boost frames are stacked vertically and change every 128 ms.
            final int frameOffset = (time >> 7) % 3 * boostHeight;
            graphics.setClip(barX, barY, boostWidth, boostHeight);
            graphics.drawImage(boostImage, barX, barY - frameOffset, 20);
        }
        graphics.setClip(0, 0, GameMIDlet.SCREEN_W, GameMIDlet.SCREEN_H);
        // The popup starts at screen centre and rises over 1000 ms toward the HUD top, with its
        // icon placed left of the centred number.
        if (popupTimer > 0) {
            int distance;
            if (AppState.mode() == 13) {
                int top = GameMIDlet.SCREEN_H >> 5;
                if (popupLowered) {
                    top += images[6].getHeight();
                }
                distance = (GameMIDlet.SCREEN_H >> 1) - top;
            } else {
                final int top = hudHeight + (GameMIDlet.SCREEN_H >> 5);
                distance = (GameMIDlet.SCREEN_H >> 1) - top;
            }
            final int digitHeight = images[0].getHeight();
            // E.g. a distance of 80 with 250 ms left gives an offset of 60.
            final int offset = (1000 - popupTimer) * distance / 1000;
            final int centerX = GameMIDlet.SCREEN_W >> 1;
            final int popupY = (GameMIDlet.SCREEN_H >> 1) - offset;
            drawFrame(graphics, icons,
                    centerX - (drawNumber(graphics, "" + popupValue, centerX, popupY, 17, 0) >> 1) - iconWidth,
                    popupY - ((iconHeight >> 1) - (digitHeight >> 1)), 5, popupIcon);
        }
        // While charging, the points the charge would give now are shown below the centre,
        // computed as in event 5 of handleEvent.
        if ((AppState.mode() == 15 || (goalFlags & 4) == 4) && charging) {
            final int charge = chargeTime * 80 / 1000;
            final int points = charge * chargeSpeed / 33333;
            final int centerX = GameMIDlet.SCREEN_W >> 1;
            final int chargeY = (GameMIDlet.SCREEN_H >> 1) + headerHeight;
            final int numberWidth = drawNumber(graphics, "" + points, centerX, chargeY, 17, 0);
            images[0].getHeight();
            drawFrame(graphics, icons, centerX - (numberWidth >> 1) - iconWidth, chargeY, 5, 3);
        }
        // (time & 0x100) blinks the goal image in 256 ms phases.
        if (goalFlashTimer > 0 && (time & 0x100) != 0) {
            graphics.drawImage(images[18], SCREEN_W >> 1, SCREEN_H - images[18].getHeight(), 3);
        }
    }

    /**
     * Draws how much of one goal is left, right-aligned four digit widths past the icon, or frame
     * 4 of the icon strip once the goal is met. Goal 3 is the fixed 300 target. The number slides
     * only when the popup belongs to this row's score slot.
     */
    private final void drawGoal(final Graphics graphics, final int goal, final int scoreIndex, final int y) {
        final int digitWidth = images[0].getWidth() / 10;
        final int iconWidth = images[6].getWidth() / 5;
        final int target = (goal == 3) ? 300 : levelGoals[level][goal];
        int left = target - scores[scoreIndex];
        final int previousLeft = target - previousScores[scoreIndex];
        if ((left > 0 || (previousLeft > 0 && popupTimer > 0)) && scoreIndex == popupIcon && popupTimer > 0) {
            left += (previousLeft - left) * popupTimer / 1000;
        }
        if (left > 0) {
            drawNumber(graphics, "" + left, iconWidth + digitWidth * 4, y, 24, 0);
            return;
        }
        drawFrame(graphics, images[6], iconWidth + digitWidth, y, 5, 4);
    }

    private final void drawLoading(final Graphics graphics) {
        // Draws the backdrop mesh, then the splash image with its bottom at screen centre, the
        // loading text and a bar filled by progress.
        graphics.setColor(6462158);
        graphics.fillRect(0, 0, GameMIDlet.SCREEN_W, GameMIDlet.SCREEN_H);
        c(graphics);
        graphics.drawImage(splashImage, SCREEN_W >> 1, SCREEN_H >> 1, 33);
        final int unit = SCREEN_W / 16;
        graphics.setFont(plainFont);
        graphics.setColor(16711422);
        graphics.drawString(loadingText, SCREEN_W >> 1, SCREEN_H - unit * 3, 33);
        // unit is SCREEN_W / 16. A 176 px wide screen gives a bar from x 22, 132 px wide and 11 high,
        // filled by progress read as a percentage.
        graphics.drawRect(unit << 1, SCREEN_H - (unit << 1), SCREEN_W - (unit << 2), unit);
        graphics.fillRect(unit << 1, SCREEN_H - (unit << 1), (SCREEN_W - (unit << 2)) * progress / 100, unit);
    }

    // draws text centred in a box, scrolling it back and forth when it does not fit
    private final void drawScrollingText(final String text, final int centerX, final int centerY, final int width, final Graphics graphics, final boolean bold) {
        // Text that fits is drawn once. Wider text swings between its ends with an extra four
        // letter widths of travel, moving one letter width per 768 ms. Option 4 equal to 1 anchors
        // it from the right instead.
        int letterWidth;
        int height;
        int textWidth;
        if (bold) {
            graphics.setFont(boldFont);
            letterWidth = boldFont.stringWidth("w");
            height = boldFont.getHeight();
            textWidth = boldFont.stringWidth(text);
        } else {
            graphics.setFont(plainFont);
            letterWidth = plainFont.stringWidth("w");
            height = plainFont.getHeight();
            textWidth = plainFont.stringWidth(text);
        }
        final int top = centerY - (height >> 1);
        graphics.setClip(centerX - (width >> 1), top, width, height);
        int x;
        // AppState.option(4) == 1 selects right-aligned text
        if (AppState.option(4) == 1) {
            x = centerX + (textWidth >> 1);
        } else {
            x = centerX - (textWidth >> 1);
        }
        final int overflow;
        if ((overflow = textWidth - width) < 0) {
            if (AppState.option(4) == 1) {
                graphics.drawString(text, x, top, 24);
            } else {
                graphics.drawString(text, x, top, 20);
            }
        } else {
            final int range = overflow + (letterWidth << 2);
            int offset;
            if ((offset = (time * letterWidth >>> 8) / 3 % (range << 1)) > range) {
                offset = (range << 1) - offset;
            }
            final int shift = offset - (range >> 1);
            if (AppState.option(4) == 1) {
                graphics.drawString(text, x + shift, top, 24);
            } else {
                graphics.drawString(text, x - shift, top, 20);
            }
        }
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    private void drawTitleBar(final Graphics graphics, final int textId) {
        // Caches the text of textId so the lookup runs only when the id changes. The bar is a left
        // cap, tiled middle pieces with the last one clipped, and a right cap, with the text
        // centred in 80% of the width.
        if (titleId != textId) {
            titleId = textId;
            titleText = n.a_7(titleId);
        }
        int unusedX = 0;
        int unusedY = 0;
        final Image leftImage = images[8];
        final Image middleImage = images[9];
        final Image rightImage = images[10];
        graphics.drawImage(leftImage, 0, 0, 20);
        graphics.drawImage(rightImage, GameMIDlet.SCREEN_W, 0, 24);
        int x = leftImage.getWidth();
        final int space = GameMIDlet.SCREEN_W - x - rightImage.getWidth();
        final int tileWidth = middleImage.getWidth();
        final int tileHeight = middleImage.getHeight();
        final int tiles = space / tileWidth;
        for (int i = 0; i < tiles; ++i) {
            graphics.drawImage(middleImage, x, 0, 20);
            x += tileWidth;
        }
        final int rest;
        if ((rest = space % tileWidth) != 0) {
            graphics.setClip(x, 0, rest + 1, tileHeight);
            graphics.drawImage(middleImage, x, 0, 20);
            graphics.setClip(0, 0, GameMIDlet.SCREEN_W, GameMIDlet.SCREEN_H);
        }
        graphics.setColor(-16777216);
        final int textY = (headerHeight >> 1) + 0;
        drawScrollingText(titleText, (GameMIDlet.SCREEN_W >> 1) + 0, textY, GameMIDlet.SCREEN_W * 8 / 10, graphics, true);
    }

    private void drawBackground(final Graphics graphics) {
        // Every background paint also advances the mesh wave through j, so menus animate as they
        // repaint.
        graphics.setColor(6462158);
        graphics.fillRect(0, 0, GameMIDlet.SCREEN_W, GameMIDlet.SCREEN_H);
        j();
        this.c(graphics);
    }

    // draws digits from a strip image; anchor bit 0x10 aligns top, bit 8 aligns right
    private int drawNumber(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int font) {
        // The digit strip holds glyphs 0 to 9 side by side. Each character gets a clip window one
        // digit wide, and the strip is shifted so that glyph char - '0' lands in it. E.g. "42"
        // right-anchored at x with 8 px digits shows glyph 4 in window x - 16 from a strip drawn
        // at x - 48. Without bit 8 the number is centred on x, and the returned width excludes
        // digitSpacing.
        final Image digits = images[0 + font];
        final char[] chars = text.toCharArray();
        final int digitWidth = digits.getWidth() / 10;
        final int height = digits.getHeight();
        int offsetY;
        if ((anchor & 0x10) != 0) {
            offsetY = 0;
        } else {
            offsetY = height >> 1;
        }
        int offsetX;
        if ((anchor & 8) != 0) {
            offsetX = chars.length * digitWidth;
        } else {
            offsetX = chars.length * digitWidth >> 1;
        }
        for (int i = 0; i < chars.length; ++i) {
            graphics.setClip(x - offsetX + i * (digitWidth + digitSpacing), y - offsetY, digitWidth, height);
            graphics.drawImage(digits, x - offsetX - (chars[i] - 48 - i) * digitWidth + i * digitSpacing, y - offsetY, 20);
            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        }
        return chars.length * digitWidth;
    }

    private void drawContinueArrow(final Graphics graphics) {
        if (!dialogShown) {
            TextPanel.drawContinueArrow(graphics, (SCREEN_W >> 1) - 9, SCREEN_H - (SCREEN_H >> 4) - 9, true);
        }
    }

    /**
     * Draws one frame of a strip of equal frames side by side, e.g. 5 frames in a 100 px image are
     * 20 px each and frame 3 starts at 60.
     */
    private void drawFrame(final Graphics graphics, final Image image, final int x, final int y, final int frames, final int frame) {
        final int frameWidth = image.getWidth() / frames;
        final int height = image.getHeight();
        final int offset = frame * frameWidth;
        graphics.setClip(x, y, frameWidth, height);
        graphics.drawImage(image, x - offset, y, 20);
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    /**
     * Upgrade screen for the current car: one row per upgrade type with a nonzero limit, showing
     * an icon, filled marks for owned levels and empty marks up to the limit. With highlightNew,
     * the last owned mark of each type the level rewards blinks; state 17 adds the continue arrow.
     */
    private void drawUpgrades(final Graphics graphics, final boolean highlightNew) {
        final Image icons = images[6];
        final Image marks = images[7];
        final int[] order = { 0, 3, 1, 2 };
        Object unusedObject = null;
        final int car = currentCar();
        drawBackground(graphics);
        if (highlightNew) {
            drawTitleBar(graphics, 69);
        } else {
            drawTitleBar(graphics, 51 + car);
        }
        final int iconWidth = icons.getWidth() >> 2;
        final int iconHeight = icons.getHeight();
        final int markWidth = marks.getWidth() >> 1;
        final int markHeight = marks.getHeight();
        int unusedTop = 0;
        final int iconsHeight = 0 + (icons.getHeight() << 2);
        final int listHeight = iconsHeight + (SCREEN_H >> 1);
        int unusedLeft = 0;
        final int marksWidth = 0 + markWidth * 6;
        final int rowWidth = marksWidth + iconWidth;
        final int gap = iconHeight >> 3;
        // Spacing spreads each row over three quarters of the screen width in six gaps.
        final int spacing = ((GameMIDlet.SCREEN_W * 3 >> 2) - rowWidth) / 6;
        final int x = GameMIDlet.SCREEN_W >> 3;
        int y = (GameMIDlet.SCREEN_H >> 1) - (listHeight + gap * 5 >> 1) + headerHeight;
        for (int type = 0; type < 4; ++type) {
            int unusedIndex = 0;
            if (maxUpgrades[car][type] > 0) {
                drawFrame(graphics, icons, x, y, 5, type);
                int markX = x + iconWidth + spacing;
                final int markY = y + gap + (iconHeight >> 1) - (markHeight >> 1);
                final int max = maxUpgrades[car][type];
                final int owned = upgrades[car][type];
                if (highlightNew) {
                    for (int i = 0; i < owned; ++i) {
                        if (i == owned - 1 && levelRewards[level][type] > 0) {
                            drawFrame(graphics, marks, markX, markY, 2, time >> 7 & 1);
                        } else {
                            drawFrame(graphics, marks, markX, markY, 2, 1);
                        }
                        markX += markWidth + spacing;
                    }
                    for (int i = owned; i < max; ++i) {
                        drawFrame(graphics, marks, markX, markY, 2, 0);
                        markX += markWidth + spacing;
                    }
                } else {
                    for (int i = 0; i < owned; ++i) {
                        drawFrame(graphics, marks, markX, markY, 2, 1);
                        markX += markWidth + spacing;
                    }
                    for (int i = owned; i < max; ++i) {
                        drawFrame(graphics, marks, markX, markY, 2, 0);
                        markX += markWidth + spacing;
                    }
                }
                y += iconHeight + gap;
            }
        }
        if (state == 17) {
            drawContinueArrow(graphics);
        }
    }

    // counts the scores of the finished race up line by line
    private void drawScoreTally(final Graphics graphics) {
        // Layout: the free height below the header, minus six digit heights and 2 px, is split
        // into eighths to give the gap, which is not allowed below 0.
        final int available = GameMIDlet.SCREEN_H - headerHeight;
        final int digitHeight = images[0].getHeight();
        int needed = (digitHeight << 2) + (digitHeight << 1);
        needed += 2;
        int gap;
        if ((gap = available - needed >> 3) < 0) {
            gap = 0;
        }
        final int width = GameMIDlet.SCREEN_W - (digitHeight << 1);
        int unused = 0;
        final int left = (GameMIDlet.SCREEN_W >> 1) - (width >> 1);
        final int right = (GameMIDlet.SCREEN_W >> 1) + (width >> 1);
        int y = headerHeight + (gap << 1);
        drawBackground(graphics);
        drawTitleBar(graphics, 50);
        final int[] shown = new int[4];
        // tallyTime / 750 selects the line still counting; e.g. tallyTime 1100 shows slot 0 in
        // full and slot 1 at 350 / 750 of its value, 140 for 300.
        switch (tallyTime / 750) {
        case 0: {
            final int elapsed = tallyTime;
            shown[0] = scores[0] * elapsed / 750;
            break;
        }
        case 1: {
            final int elapsed = tallyTime - 750;
            shown[0] = scores[0];
            shown[1] = scores[1] * elapsed / 750;
            break;
        }
        case 2: {
            final int elapsed = tallyTime - 1500;
            shown[0] = scores[0];
            shown[1] = scores[1];
            shown[2] = scores[2] * elapsed / 750;
            break;
        }
        case 3: {
            final int elapsed = tallyTime - 2250;
            shown[0] = scores[0];
            shown[1] = scores[1];
            shown[2] = scores[2];
            shown[3] = scores[3] * elapsed / 750;
            break;
        }
        default:
            shown[0] = scores[0];
            shown[1] = scores[1];
            shown[2] = scores[2];
            shown[3] = scores[3];
            break;
        }
        final int total = shown[0] + shown[2] + shown[3] + shown[1];
        final int iconHeight = images[6].getHeight();
        for (int type = 0; type < 4; ++type) {
            drawFrame(graphics, images[6], left, y, 5, type);
            int unusedOffset = 0;
            drawNumber(graphics, "" + shown[type], right, y + iconHeight - digitHeight, 24, 0);
            y += digitHeight + gap;
        }
        graphics.setColor(-1);
        graphics.fillRect(left, y, width, 1);
        graphics.setColor(-16777216);
        graphics.fillRect(left + 1, y + 1, width, 1);
        y += 2;
        // Below a two-line rule come images[17] and the running total, which grows with the shown
        // lines.
        graphics.drawImage(images[17], left, y + iconHeight - digitHeight, 20);
        drawNumber(graphics, "" + total, right, y + iconHeight - digitHeight, 24, 0);
        drawContinueArrow(graphics);
    }

    private void drawCarSelection(final Graphics graphics) {
        // Car choice draws one coloured box per car that is available or finished, so other cars
        // take no space and later boxes move up. Each box shows the portrait, a mark per finished
        // level, a blinking mark for the selected car's next level and empty marks for the rest.
        // Entry 3 gets a blinking image, and the cursor marks selectedCar.
        final Image cursor = images[1];
        final int boxWidth = GameMIDlet.SCREEN_W * images[2].getWidth() / images[2].getHeight();
        final int areaHeight = GameMIDlet.SCREEN_H - (headerHeight << 1);
        final int boxX = (GameMIDlet.SCREEN_W >> 1) - (boxWidth >> 1);
        final int top = headerHeight;
        int unused1 = 0;
        int unused2 = 0;
        final int cursorFrame = (time >> 7) % 3;
        drawBackground(graphics);
        final int portraitWidth = images[2].getWidth();
        images[2].getHeight();
        // Boxes share three quarters of the area between the headers in four slots; the leftover
        // height forms four gaps.
        final int boxHeight = (areaHeight >> 1) + (areaHeight >> 2) >> 2;
        final int boxGap = areaHeight - (boxHeight << 2) >> 2;
        int y = top + boxGap;
        for (int car = 0; car < 4; ++car) {
            final int x = boxX;
            final int portraitArea = (portraitWidth >> 1) + (portraitWidth >> 2);
            int color = 0;
            switch (car) {
            case 0:
                color = -2835906;
                break;
            case 1:
                color = -12415623;
                break;
            case 2:
                color = -3331245;
                break;
            case 3:
                color = -13214564;
                break;
            default:
                break;
            }
            boolean finished = false;
            if (car != 3 && carProgress[car] >= carLevels[car].length) {
                finished = true;
            }
            if (finished || isCarAvailable(car)) {
                graphics.setColor(color);
                graphics.fillRect(x, y, boxWidth, boxHeight);
                graphics.setClip(x, y, portraitArea, boxHeight);
                graphics.drawImage(images[2 + car], x + (portraitArea >> 1), y + (boxHeight >> 1), 3);
                graphics.setClip(0, 0, GameMIDlet.SCREEN_W, GameMIDlet.SCREEN_H);
                graphics.setColor(-1);
                graphics.drawRect(x, y, boxWidth, boxHeight);
                graphics.fillRect(x + portraitArea + 1, y + 1, 1, boxHeight);
                graphics.setColor(-16777216);
                graphics.drawRect(x - 1, y - 1, boxWidth + 2, boxHeight + 2);
                if (selectedCar == car) {
                    drawFrame(graphics, cursor, x - (cursor.getWidth() / 3 >> 1), y - (cursor.getHeight() >> 1), 3, cursorFrame);
                }
                final int markSpacing = (boxWidth - portraitArea) / 7;
                final int markHeight = images[7].getHeight();
                int markX = x + portraitArea + (markSpacing >> 1);
                final int markY = y + (boxHeight >> 1) + (boxHeight & 1);
                if (car < 3) {
                    final int count = carLevels[car].length;
                    for (int i = 0; i < carProgress[car]; ++i) {
                        drawFrame(graphics, images[7], markX, markY - (markHeight >> 1), 2, 1);
                        markX += markSpacing;
                    }
                    if (selectedCar == car && !finished) {
                        final int blink = time >> 7 & 1;
                        drawFrame(graphics, images[7], markX, markY - (markHeight >> 1), 2, blink);
                        int nextX = markX + markSpacing;
                        for (int i = carProgress[car] + 1; i < count; ++i) {
                            drawFrame(graphics, images[7], nextX, markY - (markHeight >> 1), 2, 0);
                            nextX += markSpacing;
                        }
                    } else {
                        for (int i = carProgress[car]; i < count; ++i) {
                            drawFrame(graphics, images[7], markX, markY - (markHeight >> 1), 2, 0);
                            markX += markSpacing;
                        }
                    }
                } else {
                    int blink = 0;
                    final int lockHeight = images[16].getHeight();
                    if (selectedCar == car) {
                        blink = time >> 7 & 1;
                    }
                    if (blink == 0) {
                        graphics.drawImage(images[16], markX, markY - (lockHeight >> 1), 20);
                    }
                }
                y += boxHeight + boxGap;
            }
        }
        drawTitleBar(graphics, 51 + selectedCar);
    }

    // wall of bricks that grows with the total score
    private void drawRanking(final Graphics graphics) {
        // The wall holds 32 bricks over five shelves. The current total sets how many show and
        // savedTotal how many are old; the bricks in between grow upward during the first second
        // of this screen. Even rows are shifted by half a brick, and since the brick image is the
        // whole wall, each brick is clipped from its own column and row.
        drawBackground(graphics);
        drawTitleBar(graphics, 68);
        final Image bricks = images[13];
        final Image roof = images[11];
        final Image shelf = images[12];
        final int total = bestScores[0] + bestScores[1] + bestScores[2] + bonusScore;
        final int width = roof.getWidth();
        final int rowHeight = shelf.getHeight() * 2 / 5;
        final int height = roof.getHeight() + 4 * rowHeight + shelf.getHeight();
        final int x = (SCREEN_W >> 1) - (width >> 1);
        final int y = headerHeight + ((SCREEN_H - headerHeight >> 1) - (height >> 1));
        graphics.drawImage(roof, x, y, 20);
        graphics.setColor(-10461088);
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
        graphics.setColor(-1710619);
        graphics.drawRect(x - 2, y - 2, width + 3, height + 3);
        graphics.setColor(-16777216);
        graphics.drawRect(x - 3, y - 3, width + 5, height + 5);
        final int brickWidth = bricks.getWidth() / 7;
        final int brickHeight = bricks.getHeight() / 5;
        final int brickCount = scoreToBricks(total, 32);
        final int oldBrickCount = scoreToBricks(savedTotal, 32);
        int rowY = y + roof.getHeight();
        for (int row = 0; row < 5; ++row) {
            int shift;
            if ((row & 1) == 0) {
                shift = brickWidth >> 1;
            } else {
                shift = 0;
            }
            for (int column = 0; column < 7; ++column) {
                final byte brick;
                if ((brick = BRICK_LAYOUT[row][column]) != -1 && brick < brickCount) {
                    if (brick >= oldBrickCount) {
                        // new bricks slide in during the first second
                        int hidden;
                        if (time < 1000) {
                            // E.g. 10 px bricks at time 400 hide 6 px.
                            hidden = brickHeight - time * brickHeight / 1000;
                        } else {
                            hidden = 0;
                        }
                        final int brickX = x + column * brickWidth + shift;
                        graphics.setClip(brickX, rowY - brickHeight + hidden, brickWidth, brickHeight - hidden);
                        graphics.drawImage(bricks, brickX - column * brickWidth, rowY - row * brickHeight - brickHeight + hidden, 20);
                        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                    } else {
                        final int brickX = x + column * brickWidth + shift;
                        graphics.setClip(brickX, rowY - brickHeight, brickWidth, brickHeight);
                        graphics.drawImage(bricks, brickX - column * brickWidth, rowY - row * brickHeight - brickHeight, 20);
                        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                    }
                }
            }
            graphics.drawImage(shelf, x, rowY, 20);
            rowY += rowHeight;
        }
        graphics.setColor(-256);
        drawScrollingText(rankText, SCREEN_W >> 1, y + roof.getHeight() / 4 + 0, width * 5 / 7, graphics, true);
        drawContinueArrow(graphics);
    }

    private void drawLockedScreen(final Graphics graphics) {
        this.drawBackground(graphics);
        this.drawTitleBar(graphics, 62);
    }

    private void drawInfoScreen(final Graphics graphics) {
        this.drawBackground(graphics);
        this.drawTitleBar(graphics, 63);
    }

    /**
     * Builds the backdrop mesh once as a 7 by 7 vertex grid projected in perspective, stored in
     * 1/1024 px. x comes from column offsets -3 to 3, and depth shrinks from 8192 at the first
     * corner to 1172 at the last. Row colours drift apart, so the first row pair is 89,142,204 and
     * 108,158,213 and the last is 35,70,192 and 168,182,255.
     */
    public final void i() {
        this.a_24 = new int[7];
        this.b_11 = new int[7];
        this.b_12 = new int[8][8];
        this.c_11 = new int[8][8];
        this.d_7 = new int[8][8];
        this.e_5 = new int[8][8];
        int unused1 = 0;
        int unused2 = 0;
        int unused3 = 0;
        int unused4 = 0;
        int unused5 = 0;
        int unused6 = 0;
        int lightRed = 98;
        int lightGreen = 154;
        int lightBlue = 206;
        int darkRed = 98;
        int darkGreen = 154;
        int darkBlue = 206;
        final int scale = (SCREEN_W >> 1) * 1024;
        final int centerX = SCREEN_W * 7 / 10 * 1024;
        final int horizon = (SCREEN_H - SCREEN_W * 6 / 10) * 1024;
        for (int row = 0; row < 7; ++row) {
            lightRed += 10;
            lightGreen += 4;
            lightBlue += 7;
            darkRed -= 9;
            darkGreen -= 12;
            darkBlue -= 2;
            this.a_24[row] = (0xFF000000 | darkRed << 16 | darkGreen << 8 | darkBlue);
            this.b_11[row] = (0xFF000000 | lightRed << 16 | lightGreen << 8 | lightBlue);
            for (int column = 0; column < 7; ++column) {
                // Each row shifts vertices sideways by 146/1024 and each column cuts depth by the
                // same amount, giving a skewed grid.
                final int sideways = (-3 + column) * 1024 - row * 146;
                final int depth = (8 - row) * 1024 - column * 146;
                this.b_12[row][column] = centerX + sideways * scale / depth;
                // Resting y moves toward the horizon as depth grows; d_7 keeps depth / 4 as the
                // wave phase offset.
                this.c_11[row][column] = horizon + 2560 * scale / depth;
                this.d_7[row][column] = depth >> 2;
            }
        }
    }

    public final void j() {
        // Moves the mesh: the phase advances one unit per 2 ms and wraps every 1024 units, about 2
        // s. Each vertex bobs by a 32nd of its resting y, phase-shifted by its depth so that the
        // wave travels.
        final int phase = 0x3FF & (int)(System.currentTimeMillis() >> 1);
        for (int row = 0; row < 7; ++row) {
            for (int column = 0; column < 7; ++column) {
                final int amplitude = this.c_11[row][column] >> 5;
                this.e_5[row][column] = this.c_11[row][column] + (this.sine(phase + this.d_7[row][column]) * amplitude >> 10);
            }
        }
    }

    // sine of angle/1024 of a full turn, scaled by 1024
    private final int sine(final int angle) {
        return (int)(1024.0 * Math.sin(6.283185307179586 * (float)(angle & 0x3FF) / 1024.0));
    }

    public final void c(final Graphics graphics) {
        // Paints the 6 by 6 cells between the vertices as two triangles each, coloured per row in
        // a checkerboard of the dark and light colour, with coordinates scaled back from 1/1024
        // px.
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 6; ++j) {
                int color;
                if ((i & 0x1) == (j & 0x1)) {
                    color = this.a_24[i];
                } else {
                    color = this.b_11[i];
                }
                graphics.setColor(color);
                graphics.fillTriangle(this.b_12[i][j] >> 10, this.e_5[i][j] >> 10, this.b_12[i][j + 1] >> 10, this.e_5[i][j + 1] >> 10, this.b_12[i + 1][j + 1] >> 10, this.e_5[i + 1][j + 1] >> 10);
                graphics.fillTriangle(this.b_12[i][j] >> 10, this.e_5[i][j] >> 10, this.b_12[i + 1][j + 1] >> 10, this.e_5[i + 1][j + 1] >> 10, this.b_12[i + 1][j] >> 10, this.e_5[i + 1][j] >> 10);
            }
        }
    }
}
