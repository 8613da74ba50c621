import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

// A screen that GameMIDlet runs: the game itself, the menu and the high-score tables.
public interface Screen
{
    // each frame, before the update; a screen switch made here starts in the same frame
    void a_5();

    // the screen is entered
    void b();

    // update by dt ms; time is the total since the screen's timing was reset
    void a(int dt, int time);

    void a(Graphics g, boolean full);

    // key pressed and key released, with the key's game action
    void b(int keyCode, int action);

    void c(int keyCode, int action);

    void a(Command command);
}
