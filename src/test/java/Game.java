import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

// Runs Chase3D in MicroEmulator without a window, one game per JVM, and works it as the phone
// does: keys and commands through its canvas. Results are read from its fields, screen and records.
abstract class Game extends Assert
{
    static Chase3D game;
    // the same, where Chase3D's private state hides GameMIDlet's
    static GameMIDlet midlet;
    static MainCanvas canvas;
    // "GameMIDlet.state/Chase3D state" at each change seen while starting
    static final List<String> boot = new ArrayList<String>();

    static void launch(String... device)
    {
        List<String> args = new ArrayList<String>(Arrays.asList(device));
        args.addAll(Arrays.asList("--appclassloader", "system", "Chase3D"));
        Headless.main(args.toArray(new String[0]));
        waitFor("the MIDlet", () -> GameMIDlet.a() != null && GameMIDlet.a().canvas != null);
        midlet = GameMIDlet.a();
        game = (Chase3D) midlet;
        canvas = game.canvas;
    }

    // starts the game, answers the sound question No, skips the intro with fire, waits for the menu
    static void start()
    {
        launch();
        boolean[] answered = { false };
        waitFor("the menu", 30000, () -> {
            String now = midlet.state + "/" + chase();
            if (boot.isEmpty() || !boot.get(boot.size() - 1).equals(now)) boot.add(now);
            if (!answered[0] && midlet.state == 2 && commands().contains(get("rightCommand"))) {
                command("rightCommand");
                answered[0] = true;
            }
            if (chase() == 5) key(53);
            return atMenu();
        });
    }

    static void waitFor(String what, BooleanSupplier done)
    {
        waitFor(what, 10000, done);
    }

    static void waitFor(String what, long ms, BooleanSupplier done)
    {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (chase() == 24) fail("game error " + get("errorText"));
            if (System.currentTimeMillis() > end) fail("no " + what + " (states " + midlet.state + "/" + chase() + ")");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Field field(Object target, String name)
    {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError("no field " + name);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name)
    {
        try {
            return (T) field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static <T> T get(String name)
    {
        return get(game, name);
    }

    static void set(Object target, String name, Object value)
    {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    // runs a private method of the game
    static Object call(String name, Object... args)
    {
        for (Class<?> c = Chase3D.class; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(game, args);
                    } catch (InvocationTargetException e) {
                        throw new AssertionError(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    // Chase3D's own state
    static int chase()
    {
        return game == null ? 0 : (Integer) get("state");
    }

    // waits for Chase3D's state while the game is the screen
    static void waitState(int state)
    {
        waitFor("state " + state, () -> chase() == state && get("currentScreen") == game);
    }

    static boolean atMenu()
    {
        return AppState.screen() == 0 && get("currentScreen") == game.mainScreen && get(game.mainScreen, "list").equals(0);
    }

    // a key the menu and the high-score screen take at once
    static void key(int code)
    {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    // a key the game takes in its next frame: held until that frame has used it
    static void tap(int code)
    {
        String flag = code == 53 ? "fireKey" : code == 50 ? "upKey" : "downKey";
        waitFor("the game screen", () -> get("currentScreen") == game);
        canvas.keyPressed(code);
        waitFor("frame taking key " + code, () -> !(Boolean) get(flag));
        canvas.keyReleased(code);
    }

    static void fireUntil(int state)
    {
        fireUntil("state " + state, () -> chase() == state);
    }

    static void fireUntil(String what, BooleanSupplier done)
    {
        waitFor(what, () -> {
            if (!done.getAsBoolean()) tap(53);
            return done.getAsBoolean();
        });
    }

    static Vector<?> commands()
    {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>) m.invoke(canvas);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // a soft-key command of the game, which must be on the screen
    static void command(String name)
    {
        Command c = get(name);
        assertTrue(name + " shown", commands().contains(c));
        canvas.commandAction(c, canvas);
    }

    // picks a row of the main menu: 0 career, 1 free ride, 2 ranking, 3 high scores, 4 sound,
    // 5 reset progress, 6 exit
    static void menu(int row)
    {
        waitFor("the menu", Game::atMenu);
        while (AppState.selectedRow != row) key(56);
        key(53);
        waitFor("the menu taking row " + row, () -> get(game.mainScreen, "picked").equals(-1));
    }

    // the levels before done are done, the cars at the given progress, no upgrades or best
    // scores, level 0 chosen as after a reset
    static void progress(int done, int... cars)
    {
        set(game, "level", 0);
        boolean[] levels = get("levelDone");
        for (int i = 0; i < levels.length; i++) levels[i] = i < done;
        System.arraycopy(cars, 0, get("carProgress"), 0, 3);
        for (int[] row : (int[][]) get("upgrades")) Arrays.fill(row, 0);
        Arrays.fill((int[]) get("bestScores"), 0);
    }

    // free ride from the menu with car 0, 1 or 2, up to the race
    static void freeRide(int car)
    {
        menu(1);
        waitFor("the car list", () -> get(game.mainScreen, "list").equals(1));
        while (AppState.selectedRow != car) key(56);
        key(53);
        fireUntil(13);
        race();
    }

    // Start, then the engine stand-in is held still at top speed so that only the events a test
    // sends score, at their full value.
    static void race()
    {
        command("startCommand");
        waitState(8);
        // the frame that starts the race clears the keys: one race frame after it
        waitFor("a race frame", () -> (Integer) get("time") > 0);
        Engine engine = get("engine");
        set(engine, "finished", true);
        engine.playerCar.speed = Car.topSpeed;
    }

    static int[] scores()
    {
        return get("scores");
    }

    // the text the screen shows now, lines joined by spaces
    static String shown()
    {
        final StringBuilder text = new StringBuilder();
        // Painting the menu while it is being left would open its list again.
        if (get("currentScreen") == game.mainScreen && get(game.mainScreen, "list").equals(-1)) return "";
        J2SEMutableImage image = new J2SEMutableImage(GameMIDlet.SCREEN_W, GameMIDlet.SCREEN_H);
        Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
        awt.setClip(0, 0, GameMIDlet.SCREEN_W, GameMIDlet.SCREEN_H);
        game.painting = true;
        game.paint(new J2SEDisplayGraphics(awt, image) {
            public void drawString(String line, int x, int y, int anchor)
            {
                text.append(line).append(' ');
            }
        });
        return text.toString();
    }

    static void shows(String text)
    {
        String[] last = { "" };
        try {
            waitFor("\"" + text + "\" on screen", () -> (last[0] = shown()).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", it shows: " + last[0]);
        }
    }

    // the record of store name, null when there is none
    static byte[] record(String name)
    {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.enumerateRecords(null, null, false).nextRecord();
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception none) {
            return null;
        }
    }

    static DataInputStream read(String name)
    {
        return new DataInputStream(new ByteArrayInputStream(record(name)));
    }
}
