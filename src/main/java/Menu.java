import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The main menu, a list drawn through TextPanel over the game's backdrop. It also moves the
// highlight of a list another screen opened (the game's pause list).
public class Menu implements Screen
{
    // which list the keys work on
    private static final int NONE = -1;
    private static final int MAIN = 0;
    private static final int CARS = 1;
    private static final int FOREIGN = 2;

    // main rows, in order, and the text of each (the sound row's text follows option 3)
    private static final int CAREER = 0;
    private static final int FREE_RIDE = 1;
    private static final int RANKING = 2;
    private static final int HIGH_SCORES = 3;
    private static final int SOUND = 4;
    private static final int RESET = 5;
    private static final int EXIT = 6;
    private static final int[] LABELS = { 16, 17, 18, 19, 20, 22, 23 };

    // picked holds a row chosen by a key, run in beforeUpdate; BACK leaves the car list
    private static final int NO_PICK = -1;
    private static final int BACK = -2;

    private final MainCanvas canvas;
    private final Font font;
    private int list = NONE;
    private int rowCount;
    private int picked = NO_PICK;
    private int lastMainRow;
    private Command backCommand;

    public Menu(MainCanvas canvas)
    {
        this.canvas = canvas;
        // Medium when eight rows of it fit below the 40 px title band, else small.
        Font medium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        if (GameMIDlet.SCREEN_H >= 48 + 8 * (medium.getHeight() + 4)) {
            font = medium;
        } else {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
    }

    public Font getFont()
    {
        return font;
    }

    // Up/Down for a list of count rows that another screen opened; nothing else happens then.
    public void takeList(int row, int count, int[] ids)
    {
        list = FOREIGN;
        rowCount = count;
        picked = NO_PICK;
        AppState.selectedRow = row;
    }

    // Back to the menu (how: 1 after a reset or a quit, 2 from a game screen); the row picked last
    // stays highlighted.
    public void backToMenu(int how)
    {
        AppState.showScreen(0);
        // The screen that is left keeps no soft keys on the menu.
        canvas.removeAllCommands();
        picked = NO_PICK;
        openMain();
    }

    public void beforeUpdate()
    {
        if (list == FOREIGN) return;
        showMenu();
        int row = picked;
        picked = NO_PICK;
        if (row == NO_PICK) return;

        if (list == CARS) {
            // the car list's Back goes with it
            canvas.hideCommand(backCommand);
            if (row == BACK) {
                openMain();
            } else {
                AppState.setOption(11, 3 + row);
                start(15);
            }
            return;
        }

        lastMainRow = row;
        switch (row)
        {
        case CAREER:
            start(13);
            break;
        case FREE_RIDE:
            openCars();
            break;
        case RANKING:
            start(16);
            break;
        case HIGH_SCORES:
            leave(2);
            break;
        case SOUND:
            // GameMIDlet's onScreenChanged turns the sound to match.
            AppState.setOption(3, AppState.option(3) == 0 ? 1 : 0);
            TextPanel.setRow(SOUND, null, n.a_7(soundLabel()), 0);
            break;
        case RESET:
            start(10);
            break;
        case EXIT:
            leave(4);
            break;
        }
    }

    public void enter()
    {
        if (list == FOREIGN) list = NONE;
        showMenu();
    }

    public void update(int dt, int time)
    {
        if (list != FOREIGN) showMenu();
    }

    public void draw(Graphics g, boolean full)
    {
        if (list == FOREIGN) return;
        showMenu();
        TextPanel.draw(g);
    }

    public void keyPressed(int keyCode, int action)
    {
        if (list == NONE || rowCount <= 0) return;
        if (keyCode == 50 || action == 1) {
            AppState.selectedRow = (AppState.selectedRow + rowCount - 1) % rowCount;
        } else if (keyCode == 56 || action == 6) {
            AppState.selectedRow = (AppState.selectedRow + 1) % rowCount;
        } else if (list == FOREIGN) {
            return;
        } else if (keyCode == 53 || action == 8) {
            picked = AppState.selectedRow;
        } else if (list == CARS && (keyCode == 52 || action == 2)) {
            picked = BACK;
        }
    }

    public void keyReleased(int keyCode, int action)
    {
    }

    public void onCommand(Command command)
    {
        if (command == backCommand && list == CARS) picked = BACK;
    }

    // Builds the main list when none of the menu's lists is open (the first frame after loading
    // calls no enter()).
    private void showMenu()
    {
        AppState.drawBackdrop = true;
        if (list == NONE) openMain();
    }

    private void openMain()
    {
        list = MAIN;
        rowCount = LABELS.length;
        TextPanel.openList(rowCount, null, n.a_7(24), 0, 0, 0, GameMIDlet.SCREEN_W, GameMIDlet.SCREEN_H, null);
        for (int row = 0; row < rowCount; row++) {
            TextPanel.setRow(row, null, n.a_7(row == SOUND ? soundLabel() : LABELS[row]), 0);
        }
        AppState.selectedRow = lastMainRow;
    }

    private void openCars()
    {
        list = CARS;
        rowCount = 3;
        TextPanel.openList(rowCount, null, n.a_7(25), 0, 0, 0, GameMIDlet.SCREEN_W, GameMIDlet.SCREEN_H, null);
        for (int car = 0; car < rowCount; car++) {
            TextPanel.setRow(car, null, n.a_7(3 + car), 0);
        }
        // The car of the last free ride stays highlighted.
        int car = AppState.option(11) - 3;
        AppState.selectedRow = car >= 0 && car < rowCount ? car : 0;
        if (backCommand == null) backCommand = new Command(n.a_7(11), Command.BACK, 1);
        canvas.showCommand(backCommand, null);
    }

    private int soundLabel()
    {
        return AppState.option(3) == 0 ? 20 : 21;
    }

    // A mode runs in the game screen, whose enter() reads it.
    private void start(int mode)
    {
        AppState.setMode(mode);
        leave(1);
    }

    private void leave(int screen)
    {
        TextPanel.close();
        list = NONE;
        AppState.showScreen(screen);
    }
}
