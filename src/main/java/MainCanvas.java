import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Vector;

// The phone screen: paint, keys and commands go on to the MIDlet.
public class MainCanvas extends Canvas implements CommandListener
{
    public GameMIDlet midlet;

    // the commands shown, so that a screen that is left can take them all away
    private final Vector commands = new Vector();

    public MainCanvas()
    {
        setCommandListener(this);
    }

    public final void show(boolean show)
    {
        if (show) {
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    // MIDP commands carry no icon, so the image is not shown.
    public final void showCommand(Command command, Image icon)
    {
        addCommand(command);
        commands.addElement(command);
    }

    public final void hideCommand(Command command)
    {
        removeCommand(command);
        commands.removeElement(command);
    }

    public final void removeAllCommands()
    {
        while (!commands.isEmpty()) {
            hideCommand((Command) commands.lastElement());
        }
    }

    protected void paint(Graphics g)
    {
        midlet.paint(g);
    }

    protected void keyPressed(int keyCode)
    {
        midlet.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode)
    {
        midlet.keyReleased(keyCode);
    }

    protected void keyRepeated(int keyCode)
    {
        midlet.keyRepeated(keyCode);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        midlet.commandAction(command);
    }
}
