/*
 * Runs a MIDlet game loop on its own thread. Each pass measures the frame time, picks the active
 * Screen and drives update and repaint through the canvas, then sleeps 1 ms. While initialized is
 * set, frames go to a private state machine instead. That machine loads splash images (state -1),
 * shows three timed splashes (-2, -3, -4), then a two-command sound menu (2), then the game itself
 * (3) through the abstract runGame and drawGame. After the game ends, AppState.screen() chooses
 * between mainScreen, highScores and this object. Key, command and paint calls are routed the same
 * way and are ignored while the screen shape is rejected.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet
  implements Runnable, Screen
{
  /**
   * Value 1 turns on the splash images and the timed splash states; 2 or any other value goes from
   * state -1 straight to state 2.
   */
  public static int platformMode = 1;
  /**
   * Milliseconds summed from uncapped frame deltas since the last resetTiming, passed as the
   * second argument of tick and update.
   */
  private int tickCount = -1;
  private long lastTickTime = -1L;
  private int sampleIndex = -1;
  /**
   * Ring of the last 8 capped frame times; sampleSum is kept equal to their total so measureFrame
   * can average without a loop.
   */
  private int[] samples;
  private int sampleSum = -1;
  private Screen currentScreen;
  protected MainCanvas canvas;
  protected Sound audio;
  protected Menu mainScreen;
  protected HighScores highScores;
  /**
   * Setting destroyed ends the run loop; destroying marks that destroyApp started the shutdown, so
   * run skips notifyDestroyed.
   */
  private boolean destroyed;
  private boolean started;
  private boolean destroying;
  private boolean paused;
  private boolean resourcesReleased;
  private boolean forceRepaint;
  /**
   * paint draws a screen only while this is true, so a repaint the platform asks for outside
   * repaintNow draws nothing.
   */
  public boolean painting;
  private boolean initialized;
  /**
   * -1 means not started yet; -2 to -4 are the splashes, 2 the sound menu and 3 the game.
   */
  public int state = -1;
  private Command pendingCommand;
  private boolean uiBuilt;
  private Command leftCommand;
  private Command rightCommand;
  private boolean audioPlaying = true;
  private Thread gameThread;
  public static int SCREEN_W;
  public static int SCREEN_H;
  public boolean orientationOk = true;
  public static int VIEW_LANDSCAPE = 1;

  public static int VIEW_PORTRAIT = 2;
  private static GameMIDlet instance;
  private Image splashA;
  private Image splashB;
  private Image splashC;
  /**
   * Milliseconds spent in the current splash state, compared against splashTime.
   */
  private int elapsed = 0;

  private static int splashTime = 1800;

  /**
   * Returns the object most recently built by the constructor.
   */
  public static final GameMIDlet a()
  {
    return instance;
  }

  /**
   * SCREEN_W and SCREEN_H are read once here. Any Throwable stops the remaining setup without a
   * report, leaving the later fields unset.
   */
  public GameMIDlet()
  {
    instance = this;
    try
    {
      samples = new int[8];
      resetTiming();
      canvas = Factory.createCanvas();
      SCREEN_W = canvas.getWidth();
      SCREEN_H = canvas.getHeight();
      audio = Factory.createSound();
      audio.setEnabled(false);
      mainScreen = new Menu(canvas); n.a();
      TextPanel.setFont(mainScreen.getFont());
      AppState.initOption(4, 1);
      highScores = Factory.createHighScores();
      highScores.init(this, mainScreen, canvas);
      AppState.initOption(7, 1);
      AppState.initOption(6, 1); return;
    }
    catch (Throwable ignored)
    {
    }
  }

  private void releaseResources()
  {
    // The flag makes a second call do nothing.
    if (resourcesReleased) return; n.b();
    resourcesReleased = true;
  }

  /**
   * Only the first call sets up the canvas and starts the game thread; later calls, after a pause,
   * go to resume.
   */
  protected final void startApp()
  {
    try
    {
      if (started) {
        resume(); return;
      }
      int A2 = 0;
      initialized = true;
      canvas.midlet = this;
      canvas.show(true);
      gameThread = new Thread(this);
      gameThread.start();
      started = true; return; } catch (Throwable ignored) {
     }
  }

  protected final void pauseApp()
  {
    try {
      audio.stop();

      if ((initialized) && (state != 2) && (state != 1))
      {
        // In the game, audioPlaying stays false until the game ends, and every frame repeats
        // audio.setEnabled(false).
        audioPlaying = false;
        audio.setEnabled(false); } paused = true;
      onPause();

      return; } catch (Throwable ignored) {
     }

  }

  /**
   * lastTickTime is reset so the paused interval is not measured as one long frame on the next
   * measureFrame.
   */
  protected final void resume()
  {
    try
    {
      if (state == -1)
      {
        onCreate();
      }

      AppState.drawBackdrop = true;
      lastTickTime = System.currentTimeMillis();
      paused = false;
      if (state != -1) TextPanel.turnPage(0);
      return; } catch (Throwable ignored) {
     }
  }

  /**
   * Both flags are set before join, so the run loop ends and skips notifyDestroyed while this call
   * waits for the thread to stop audio and release resources.
   */
  protected final void destroyApp(boolean unconditional)
  {
    try {
      destroying = true;
      destroyed = true;
      if (gameThread != null)
      {
        gameThread.join();
        gameThread = null;
      }

      return; } catch (Throwable ignored) {
     }
  }

  public final void run()
  {
    try {
      while (!destroyed)
      {
        // With VIEW_LANDSCAPE at its default 1, a screen wider than tall is rejected.
        // VIEW_PORTRAIT defaults to 2, so the portrait test fires only if that field is set to 1.
        // Returning to an accepted shape calls resume once.
        if ((1 == VIEW_LANDSCAPE) && (SCREEN_W > SCREEN_H))
        {
          orientationOk = false;
        }
        else {
          if ((1 == VIEW_PORTRAIT) && (SCREEN_W < SCREEN_H))
          {
            orientationOk = false;
          }
          else if (!orientationOk)
          {
            resume();
            orientationOk = true; } }
        if (!orientationOk)
        {
          // pauseApp sets paused, so it runs once per rejection; the repaint shows
          // drawLoadingScreen.
          if (!paused) pauseApp();

          repaintNow();
          sleepFrame(gameThread);
        }
        else
        {
          if (!paused)
          {
            int dt = measureFrame();

            // This is null while initialized, which sends the frame to the state machine below.
            currentScreen = nextScreen();

            if (currentScreen != null)
            {
              currentScreen.beforeUpdate();

              // Asked again after beforeUpdate so a switch made during that call starts in this same
              // frame, with fresh timing for the new screen.
              Screen newScreen = nextScreen();

              if (currentScreen != newScreen)
              {
                if (newScreen != null)
                {
                  newScreen.enter();
                  resetTiming();
                }

                currentScreen = newScreen;
              }
              else if (currentScreen == mainScreen)
              {
                onScreenChanged();
              }

              if ((!destroyed) && (!paused))
              {
                // When this object is itself the screen, tick is skipped because update already
                // runs on it.
                if (currentScreen != this)
                {
                  tick(dt, tickCount);
                }

                currentScreen.update(dt, tickCount);
                repaintNow();
              }
            }
            else
            {
              if (initialized)
              {
                // A false result here is the end of the game, so nothing is repainted for that
                // frame.
                boolean tickProcessed = updateState(dt, tickCount);

                if ((!destroyed) && (!paused) && (tickProcessed)) {
                  repaintNow();
                }
              }

            }

          }

          sleepFrame(gameThread);
        }
      }
      // Reached through destroyApp or through nextScreen mapping screen 4.
      if (destroyed)
      {
        audio.stop();
        releaseResources();
        if (!destroying) notifyDestroyed();
      }
      return; } catch (Throwable ignored) {
     }
  }

  /**
   * Sleeps 1 ms between frames; any InterruptedException is ignored and the loop carries on.
   */
  public final void sleepFrame(Thread thread)
  {
    try {
      Thread.sleep(1L);
      return; } catch (Exception ignored) {
     }
  }
  /**
   * serviceRepaints blocks until paint has finished, so painting is true for exactly this paint
   * pass.
   */
  public final void repaintNow()
  {
    painting = true;
    ((Canvas)canvas).repaint();
    ((Canvas)canvas).serviceRepaints();
    painting = false;
  }

  /**
   * forceRepaint reaches the screen's draw only during this one paint.
   */
  public final void repaintFrame()
  {
    forceRepaint = true;
    repaintNow();
    forceRepaint = false;
  }

  public final void paint(Graphics g)
  {
    if (!orientationOk)
    {
      drawLoadingScreen(g);
      return;
    }

    if (!painting) {
      return;
    }
    if (currentScreen != null)
    {
      // The HUD is drawn under every screen except this object, and only while
      // AppState.drawBackdrop is set.
      if ((currentScreen != this) && (AppState.drawBackdrop))
      {
        drawHud(g);
      }

      currentScreen.draw(g, forceRepaint);
    }
    else if (initialized)
    {
      drawState(g);
    }
  }

  public final void keyPressed(int keyCode)
  {
    if (!orientationOk) return;

    int visAction = 0;
    try {
      // getGameAction can throw for a key code with no mapping; the action stays 0 then.
      visAction = canvas.getGameAction(keyCode);
    }
    catch (Exception ignored)
    {
    }

    if (currentScreen != null)
    {
      currentScreen.keyPressed(keyCode, visAction);
    }
    else if (initialized)
    {
      handleStateKey(keyCode, visAction);
    }
  }

  public final void keyReleased(int keyCode)
  {
    if (!orientationOk) {
      return;
    }
    int visAction = 0;
    try {
      visAction = canvas.getGameAction(keyCode);
    }
    catch (Exception ignored)
    {
    }
    if (currentScreen != null) currentScreen.keyReleased(keyCode, visAction);
  }

  public final void keyRepeated(int keyCode)
  {
    // A repeat is sent as another press, and only to a screen, never to the state machine.
    if (!orientationOk) return;

    int visAction = 0;
    try {
      visAction = canvas.getGameAction(keyCode);
    }
    catch (Exception ignored)
    {
    }

    if (currentScreen != null)
    {
      currentScreen.keyPressed(keyCode, visAction);
    }
  }

  public final void commandAction(Command cmd)
  {
    if (!orientationOk) return;

    if (currentScreen != null)
    {
      currentScreen.onCommand(cmd);
    }
    else
    {
      if (initialized)
      {
        // Stored for updateState to pick up in state 2. In state 3 the command also goes to
        // onCommand and is replayed as a key press of code 53 with action 8 (KEY_NUM5 and FIRE in
        // MIDP Canvas).
        pendingCommand = cmd;

        if (state == 3)
        {
          onCommand(cmd);
          handleStateKey(53, 8);
        }
      }
    }
  }

  private void callOnStart()
  {
    onStart();
  }

  private void releaseScreen()
  {
    if (platformMode == 1)
    {
      splashA = null;
      splashB = null;
      splashC = null;
    }

    onCleanup();
  }

  /**
   * In state 2, key 5 or FIRE picks leftCommand, which turns sound on. In state 3 the key goes to
   * the abstract keyPressed. Other states ignore it.
   */
  private void handleStateKey(int mapped, int actionOnly) {
    switch (state)
    {
    case -1:
    case 0:
    case 1:
      return;
    case 2:
      if ((mapped == 53) || (actionOnly == 8))
      {
        pendingCommand = leftCommand;
      }

      return;
    case 3:
      keyPressed(mapped, actionOnly);
    }
  }

  public abstract void keyPressed(int keyCode, int action);

  /**
   * Returns whether the frame should be repainted; only state 3 can return false, which ends the
   * game.
   */
  private boolean updateState(int dt, int active)
  {
    boolean consumed = true;

    TextPanel.turnPage(0);

    switch (state)
    {
    case -4:
      // When the last splash expires, state 2 runs in this same frame through recursion, and its
      // result becomes this call's return. At the default 40 ms average dt, each splash lasts
      // about 45 frames (1800 / 40).
      if (platformMode == 1)
      {
        elapsed += dt;
        if (elapsed >= splashTime)
        {
          elapsed = 0;
          state = 2;
          consumed = updateState(dt, active);
        }
      }

      break;
    case -3:
      if (platformMode == 1)
      {
        elapsed += dt;
        if (elapsed >= splashTime)
        {
          elapsed = 0;
          state = -4;
        }
      }

      break;
    case -2:
      if (platformMode == 1)
      {
        elapsed += dt;
        if (elapsed >= splashTime)
        {
          elapsed = 0;
          state = -3;
        }
      }

      break;
    case -1:
      if (platformMode == 1)
      {
        splashA = n.a_4(40);
        splashB = n.a_4(41);
        splashC = n.a_4(42);
      }

      // onStart runs exactly once per pass through state -1, after the splash images are loaded.
      callOnStart();

      if (platformMode == 1)
      {
        state = -2;
      }
      else if (platformMode == 2)
      {
        state = 2;
      }
      else
      {
        state = 2;
      }

      break;
    case 2:
      if (!uiBuilt)
      {
        // Types 4 and 3 are the MIDP Command OK and CANCEL types, both at priority 1.
        leftCommand = new Command(n.a_7(13), 4, 1);

        rightCommand = new Command(n.a_7(14), 3, 1);

        canvas.showCommand(leftCommand, null);
        canvas.showCommand(rightCommand, null);
        Image background = n.a_4(0);

        String hint = "";

        TextPanel.openBox(background, hint, 1, 0, 0, SCREEN_W, SCREEN_H, null);

        TextPanel.setText(n.a_7(15));

        // The UI is built on the first frame in state 2; later frames only wait for
        // pendingCommand.
        uiBuilt = true;
      }
      else
      {
        // Any pending command leaves the menu for state 3; only the left and right ones also set
        // AppState.setOption(3, ...) and the audio.
        if (pendingCommand != null)
        {
          if (pendingCommand == leftCommand)
          {
            AppState.setOption(3, 0);
            if (audio != null) audio.setEnabled(true);
          }
          else if (pendingCommand == rightCommand)
          {
            AppState.setOption(3, 1);
            if (audio != null) audio.setEnabled(false);

          }

          TextPanel.close();

          canvas.hideCommand(leftCommand);
          canvas.hideCommand(rightCommand);

          leftCommand = null;
          rightCommand = null;

          state = 3;
        }
      }

      break;
    case 3:
      if (!audioPlaying)
      {
        audio.setEnabled(false);
      }

      consumed = runGame(dt, active);

      // runGame returning false ends the game. Audio comes back if AppState.option(3) is 0,
      // releaseScreen runs, and state returns to -1 with initialized cleared.
      if (!consumed)
      {
        if (!audioPlaying)
        {
          if (AppState.option(3) == 0) audio.setEnabled(true);
          audioPlaying = true;
        }

        // Resetting to state -1 and clearing initialized means a later startApp or resume repeats
        // the splash and menu sequence.
        releaseScreen();

        state = -1;
        consumed = false;
        initialized = false;
        AppState.showScreen(0);
      }
    }

    return consumed;
  }

  private void drawState(Graphics g)
  {
    switch (state)
    {
    case -4:
      if (platformMode == 1)
      {
        // 16777215 is 0xFFFFFF, a white background; anchor 3 is HCENTER|VCENTER, centring the
        // splash image.
        g.setColor(16777215);
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);
        g.drawImage(splashC, SCREEN_W / 2, SCREEN_H / 2 + 0, 3);
      }

      break;
    case -3:
      if (platformMode == 1)
      {
        g.setColor(16777215);
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);
        g.drawImage(splashB, SCREEN_W / 2, SCREEN_H / 2 + 0, 3);
      }

      break;
    case -2:
      if (platformMode == 1)
      {
        g.setColor(16777215);
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);
        g.drawImage(splashA, SCREEN_W / 2, SCREEN_H / 2 + 0, 3);
      }

      break;
    case 0:
    case 1:
      break;
    case 2:
      TextPanel.draw(g);
      break;
    case 3:
      drawGame(g);

      break;
    }
  }

  private void drawLoadingScreen(Graphics g)
  {
    g.setColor(16777215);
    g.setClip(0, 0, SCREEN_W, SCREEN_H);
    g.fillRect(0, 0, SCREEN_W, SCREEN_H);
    // Font face 32, style 0 and size 8 are MIDP monospace, plain and small.
    Font font = Font.getFont(32, 0, 8);

    g.setFont(font);
    g.setColor(0);

    int x = 16;
    int y = 48;
    // Text wraps to the screen width minus a 16-pixel margin on each side; anchor 20 is TOP|LEFT.
    int maxC = SCREEN_W - 32;
    int lineH = font.getHeight();

    String txt = n.a(-1, new String[] { n.a_7(0) });
    String[] lines = TextPanel.wrap(txt, maxC, font);

    int i = 0;
    while (i < lines.length)
    {
      g.drawString(lines[i], x, y, 20);

      y += lineH;
      i++;
    }
  }

  protected abstract void tick(int paramInt1, int paramInt2);

  protected abstract void onScreenChanged();

  public abstract String getText(int paramInt1, int paramInt2, int paramInt3);

  public abstract void onCommand(Command command);

  public abstract int[][] getTable();

  protected abstract void onStart();

  protected abstract void onPause();

  protected abstract void onCleanup();

  protected abstract void onCreate();

  protected abstract void drawGame(Graphics paramGraphics);

  protected abstract boolean runGame(int paramInt1, int paramInt2);

  protected abstract void drawHud(Graphics paramGraphics);

  protected final void resetTiming()
  {
    // Filling all 8 samples with 40 ms (sum 320) makes the first averages start near 40 instead of
    // being pulled down by zeros.
    tickCount = 0;
    lastTickTime = System.currentTimeMillis();
    sampleIndex = 0;

    for (int i = 0; i < 8; i++)
    {
      samples[i] = 40;
    }

    sampleSum = 320;
  }

  // returns the average of the last 8 frame times, each capped at 500 ms
  private int measureFrame()
  {
    long now = System.currentTimeMillis();
    int dt = (int)(now - lastTickTime);
    tickCount += dt;
    lastTickTime = now;

    if (dt > 500)
    {
      dt = 500;
    }

    // Swaps the oldest sample for the new one. From a reset, a 60 ms frame gives a sum of 340 - 40
    // + 60... more exactly 320 - 40 + 60 = 340, so 340 >> 3 = 42. A 900 ms stall is first capped
    // to 500, giving 780 >> 3 = 97.
    sampleSum -= samples[sampleIndex];
    sampleSum += dt;
    samples[sampleIndex] = dt;

    // The + binds before &, so the index steps 0 to 7 and then wraps back to 0.
    sampleIndex = sampleIndex + 1 & 0x7;

    return sampleSum >> 3;
  }

  private Screen nextScreen() {
    // While initialized, frames go to the state machine in updateState. Screens from
    // AppState.screen() take over only after the game in state 3 ends and clears initialized.
    if (initialized)
    {
      return null;
    }

    switch (AppState.screen())
    {
    case 0:
      return mainScreen;
    case 2:
      return highScores;
    case 1:
      return this;
    // Screens 3 and 6, and any unlisted value, keep the current screen.
    case 3:
      return currentScreen;
    case 6:
      return currentScreen;
    case 4:
      // Ends the run loop on its next check, leading to notifyDestroyed.
      destroyed = true;
      return null;
    }
    return currentScreen;
  }

}
