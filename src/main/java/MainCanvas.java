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
    public GameMIDlet a;

    // the commands shown, so that a screen that is left can take them all away
    private final Vector commands = new Vector();

    public MainCanvas()
    {
        setCommandListener(this);
    }

    public final void a(boolean show)
    {
        if (show) {
            Display.getDisplay(a).setCurrent(this);
        }
    }

    // MIDP commands carry no icon, so the image is not shown.
    public final void a(Command command, Image icon)
    {
        addCommand(command);
        commands.addElement(command);
    }

    public final void a(Command command)
    {
        removeCommand(command);
        commands.removeElement(command);
    }

    public final void removeAllCommands()
    {
        while (!commands.isEmpty()) {
            a((Command) commands.lastElement());
        }
    }

    protected void paint(Graphics g)
    {
        a.paint(g);
    }

    protected void keyPressed(int keyCode)
    {
        a.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode)
    {
        a.keyReleased(keyCode);
    }

    protected void keyRepeated(int keyCode)
    {
        a.keyRepeated(keyCode);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        a.commandAction(command);
    }
}
