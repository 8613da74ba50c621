import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

// A screen that GameMIDlet runs: the game itself, the menu and the high-score tables.
public interface Screen
{
    // each frame, before the update; a screen switch made here starts in the same frame
    void beforeUpdate();

    // the screen is entered
    void enter();

    // update by dt ms; time is the total since the screen's timing was reset
    void update(int dt, int time);

    void draw(Graphics g, boolean full);

    // key pressed and key released, with the key's game action
    void keyPressed(int keyCode, int action);

    void keyReleased(int keyCode, int action);

    void onCommand(Command command);
}
