/*
 * Keeps the high-score tables in memory, loads them from record store "hs" in init, rewrites the
 * whole store after each score that makes a table, and draws one table at a time. The table shapes
 * come from midlet.getTable(): each entry's [0] is the title text id and its [1] the row count.
 * Left and Right cycle through the tables through firstTable. Fire or the Back command only sets
 * leaving, and the next beforeUpdate calls menu.backToMenu(2), so the switch happens at the start
 * of a frame.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The high-score tables, best first, kept in record store "hs", and the screen that shows them.
public class HighScores implements Screen
{
    private static final String STORE = "hs";

    // table shown when the screen is entered; any value, taken modulo the table count
    public int firstTable;

    private GameMIDlet midlet;
    private Menu menu;
    private MainCanvas canvas;
    private int[] titles;
    // rows[table][row] holds the entered values, [0] the score
    private int[][][] rows;
    private Command backCommand;
    private boolean leaving;

    public HighScores()
    {
    }

    public void init(GameMIDlet midlet, Menu menu, MainCanvas canvas)
    {
        this.midlet = midlet;
        this.menu = menu;
        this.canvas = canvas;
        int[][] tables = midlet.getTable();
        titles = new int[tables.length];
        rows = emptyTables(tables);
        // Each table starts with rows holding a single zero score, so draw and submit work even
        // when load finds no record.
        for (int table = 0; table < tables.length; table++) {
            titles[table] = tables[table][0];
        }
        // rows is replaced only when the whole record reads through; otherwise the zero rows built
        // above stay.
        load(tables);
    }

    public int[] entry(int table, int row)
    {
        return rows[table][row];
    }

    // Enters values by values[0] below the rows with a higher or equal score; returns the 1-based
    // rank, or 0 when the score is off the table.
    public int submit(int table, int[] values, Object unused)
    {
        int[][] list = rows[table];
        int place = 0;
        while (place < list.length && list[place][0] >= values[0]) place++;
        if (place == list.length) return 0;
        // Shifts the rows from place down by one and drops the last; arraycopy copes with the
        // overlapping ranges of one array.
        System.arraycopy(list, place, list, place + 1, list.length - place - 1);
        // A copy keeps later changes to the caller's array out of the table.
        int[] copy = new int[values.length];
        System.arraycopy(values, 0, copy, 0, values.length);
        list[place] = copy;
        save();
        return place + 1;
    }

    private static int[][][] emptyTables(int[][] tables)
    {
        int[][][] empty = new int[tables.length][][];
        for (int table = 0; table < tables.length; table++) {
            empty[table] = new int[tables[table][1]][];
            for (int row = 0; row < empty[table].length; row++) {
                // A one-int row is a score of 0 with no other values.
                empty[table][row] = new int[1];
            }
        }
        return empty;
    }

    // Record layout: for each table and row, a count byte and that many ints. A missing or short
    // record keeps all rows at 0.
    private void load(int[][] tables)
    {
        try {
            DataInputStream in = AppState.readRecord(STORE);
            try {
                int[][][] loaded = emptyTables(tables);
                for (int table = 0; table < loaded.length; table++) {
                    for (int row = 0; row < loaded[table].length; row++) {
                        int[] values = new int[in.readByte()];
                        for (int i = 0; i < values.length; i++) {
                            values[i] = in.readInt();
                        }
                        // A row stored with count 0 keeps the placeholder, so every row keeps an
                        // index [0] for submit and draw.
                        if (values.length > 0) loaded[table][row] = values;
                    }
                }
                // A record that ends early makes readInt throw before this swap, so a half-read
                // set never replaces rows.
                rows = loaded;
            } finally {
                // Closes the store whether or not the read succeeded.
                AppState.closeRecord();
            }
        } catch (Exception ignored) {
        }
    }

    private void save()
    {
        try {
            DataOutputStream out = AppState.writeRecord(STORE);
            for (int table = 0; table < rows.length; table++) {
                for (int row = 0; row < rows[table].length; row++) {
                    int[] values = rows[table][row];
                    // Only the low 8 bits of the length are stored, matching the readByte in load.
                    out.writeByte(values.length);
                    for (int i = 0; i < values.length; i++) {
                        out.writeInt(values[i]);
                    }
                }
            }
            // The bytes reach the store only here; closeRecord drops its own failures, so a failed
            // save goes unnoticed.
            AppState.closeRecord();
        } catch (Exception ignored) {
        }
    }

    // firstTable brought into 0 .. count - 1
    private int shownTable()
    {
        int count = rows.length;
        // The double modulo also maps negative values: with 3 tables, -1 gives (-1 % 3 + 3) % 3 =
        // 2. The result is written back to firstTable.
        firstTable = (firstTable % count + count) % count;
        return firstTable;
    }

    public void beforeUpdate()
    {
        if (leaving) {
            leaving = false;
            // the menu's return takes the Back command away with the others
            menu.backToMenu(2);
        }
    }

    public void enter()
    {
        shownTable();
        leaving = false;
        AppState.drawBackdrop = true;
        // The Command is made once and reused on each later entry.
        if (backCommand == null) backCommand = new Command(n.a_7(11), Command.BACK, 1);
        // Shown through the canvas so that removeAllCommands in backToMenu can take it away.
        canvas.showCommand(backCommand, null);
    }

    public void update(int dt, int time)
    {
        AppState.drawBackdrop = true;
    }

    public void draw(Graphics g, boolean full)
    {
        int table = shownTable();
        int width = GameMIDlet.SCREEN_W;
        Font font = menu.getFont();
        int lineHeight = font.getHeight();
        g.setClip(0, 0, width, GameMIDlet.SCREEN_H);

        // title in the 40 px band, white over a shadow like TextPanel's lists, with arrows for
        // Left/Right
        Font bold = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
        int titleY = (40 - bold.getHeight()) / 2;
        g.setFont(bold);
        // The first pass draws black one pixel down and right, and the second draws white on top,
        // giving the shadow.
        for (int shadow = 1; shadow >= 0; shadow--) {
            g.setColor(shadow == 1 ? 0 : 0xFFFFFF);
            g.drawString(n.a_7(titles[table]), width / 2 + shadow, titleY + shadow, Graphics.TOP | Graphics.HCENTER);
            g.drawString("<", 4 + shadow, titleY + shadow, Graphics.TOP | Graphics.LEFT);
            g.drawString(">", width - 4 + shadow, titleY + shadow, Graphics.TOP | Graphics.RIGHT);
        }

        // rows on a white panel with a dark rim below the band
        int[][] list = rows[table];
        int margin = 8;
        int top = 48;
        // Rows are line height plus 4 unless that would overflow the screen: with SCREEN_H 320 and
        // 10 rows the cap is (320 - 48 - 8 - 8) / 10 = 25.
        int rowHeight = Math.min(lineHeight + 4, (GameMIDlet.SCREEN_H - top - margin - 8) / list.length);
        int panelWidth = width - 2 * margin;
        // The extra 8 is 4 pixels of padding above and below the rows.
        int panelHeight = list.length * rowHeight + 8;
        TextPanel.drawPanel(g, margin, top, panelWidth, panelHeight);
        g.setFont(font);
        for (int row = 0; row < list.length; row++) {
            int y = top + 4 + row * rowHeight;
            // Odd rows get a pale band so that adjacent rows stay apart.
            if ((row & 1) == 1) {
                g.setColor(0xE4ECF4);
                g.fillRect(margin + 4, y, panelWidth - 8, rowHeight);
            }
            int textY = y + (rowHeight - lineHeight) / 2;
            int score = list[row][0];
            g.setColor(0);
            // The row's label comes from the MIDlet, given the table, the score and the 1-based
            // rank.
            g.drawString(midlet.getText(table, score, row + 1), margin + 8, textY, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(score), width - margin - 8, textY, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public void keyPressed(int keyCode, int action)
    {
        int count = rows.length;
        // 52, 54 and 53 are the key codes of 4, 6 and 5; game actions 2, 5 and 8 are Canvas LEFT,
        // RIGHT and FIRE.
        if (keyCode == 52 || action == 2) {
            // Adding count - 1 instead of subtracting 1 keeps the modulo positive: from table 0 of
            // 3 it goes to 2.
            firstTable = (shownTable() + count - 1) % count;
        } else if (keyCode == 54 || action == 5) {
            firstTable = (shownTable() + 1) % count;
        } else if (keyCode == 53 || action == 8) {
            leaving = true;
        }
    }

    public void keyReleased(int keyCode, int action)
    {
    }

    public void onCommand(Command command)
    {
        if (command == backCommand) leaving = true;
    }
}
