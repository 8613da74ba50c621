import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The phone screen: paint, keys and commands go on to the MIDlet.
public class s extends Canvas implements CommandListener
{
    public GameMIDlet a;

    public s()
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
    }

    public final void a(Command command)
    {
        removeCommand(command);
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
