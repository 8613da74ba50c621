/*
 * Holds the state of a single panel in static fields, which openBox, openBare and openList
 * replace, and which close clears. draw renders whichever kind is open: a bare box of text, a box
 * with an optional title and background whose wrapped text is shown a page at a time, or a list of
 * rows that scrolls to follow AppState.selectedRow. setText wraps once, with the font and box size
 * current at that moment, so it has to come after the open call and after setFont. drawPanel, the
 * rounded panel, is also used by the high-score screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The one open text box or list that questions, dialogs and menus draw through.
public class TextPanel
{
    // open box: x, y, width, height
    public static int boxX, boxY, boxWidth, boxHeight;

    /**
     * NONE draws nothing; BARE draws only its text, with no title, background or panel.
     */
    private static final int NONE = 0, BOX = 1, LIST = 2, BARE = 3;
    // title band height, margin inside the box, padding inside the panel, arrow column width
    private static final int BAND = 40, MARGIN = 8, PAD = 6, ARROW = 10;
    private static final int DARK = 0x203048;

    /**
     * Used for wrapping, line and row heights, and drawing; a later setFont does not rewrap lines
     * already set.
     */
    private static Font font = Font.getDefaultFont();
    private static int kind;
    private static Image background;
    private static String title = "";
    private static int textColor;
    private static String[] lines = new String[0];
    /**
     * Zero-based page of lines; linesPerPage lines make up one page.
     */
    private static int page;
    private static String[] labels = new String[0];
    private static Image[] icons = new Image[0];

    public static void setFont(Font newFont)
    {
        // A null font is ignored and the previous one stays.
        if (newFont != null) {
            font = newFont;
        }
    }

    // box with background (null: none) and title ("" : none)
    public static void openBox(Image bg, String boxTitle, int type, int x, int y, int width, int height, Object unused)
    {
        open(BOX, bg, boxTitle, x, y, width, height);
    }

    // bare box: only the text, in colors[0]
    public static void openBare(int x, int y, int width, int height, int unusedA, int unusedB, int[] colors)
    {
        open(BARE, null, "", x, y, width, height);
        // The text is black when colors is null or empty.
        textColor = colors != null && colors.length > 0 ? colors[0] : 0;
    }

    // list of count rows
    public static void openList(int count, Image bg, String listTitle, int type, int x, int y, int width, int height, Object unused)
    {
        open(LIST, bg, listTitle, x, y, width, height);
        // Fresh arrays for each list; setRow ignores rows outside 0 .. count - 1.
        labels = new String[count];
        icons = new Image[count];
    }

    public static void setRow(int row, Image icon, String label, int value)
    {
        if (row >= 0 && row < labels.length) {
            labels[row] = label;
            icons[row] = icon;
        }
    }

    public static void setText(String text)
    {
        // The width comes from the open kind and box, and open clears lines, so text set before an
        // open is lost.
        lines = wrap(text == null ? "" : text, textWidth(), font);
        page = 0;
    }

    public static boolean isLastPage()
    {
        // pageCount is at least 1, so empty text counts as one page that is already the last.
        return page >= pageCount() - 1;
    }

    // pages the text by delta pages, kept within the text
    public static void turnPage(int delta)
    {
        // Clamped at both ends: page 0 turned by -1 stays 0.
        page = Math.max(0, Math.min(pageCount() - 1, page + delta));
    }

    public static void close()
    {
        kind = NONE;
        background = null;
        lines = new String[0];
        labels = new String[0];
        icons = new Image[0];
        page = 0;
    }

    private static void open(int newKind, Image bg, String newTitle, int x, int y, int width, int height)
    {
        // close clears the text and rows of the previous panel before the new bounds, title and
        // colour are set.
        close();
        kind = newKind;
        background = bg;
        title = newTitle == null ? "" : newTitle;
        textColor = 0;
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
    }

    // Lines no wider than width; '\n' breaks a line, a word wider than width is split.
    public static String[] wrap(String text, int width, Font lineFont)
    {
        Vector result = new Vector();
        String line = "";
        int length = text.length();
        int i = 0;
        while (i < length) {
            char ch = text.charAt(i);
            // Each '\n' ends the line even when empty: "a\n\nb" gives "a", "", "b".
            if (ch == '\n') {
                result.addElement(line);
                line = "";
                i++;
                continue;
            }
            // Spaces only separate words, so runs of spaces collapse and spaces at the start of a
            // line vanish.
            if (ch == ' ') {
                i++;
                continue;
            }
            int end = i;
            while (end < length && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(i, end);
            i = end;
            // cut takes at least one character, even one wider than width, and always leaves at
            // least one behind, so each pass shortens the word.
            while (lineFont.stringWidth(word) > width && word.length() > 1) {
                int cut = 1;
                while (cut < word.length() - 1 && lineFont.stringWidth(word.substring(0, cut + 1)) <= width) {
                    cut++;
                }
                // The pending line is emitted first so that the pieces of the long word follow it
                // in order.
                if (line.length() > 0) {
                    result.addElement(line);
                }
                result.addElement(word.substring(0, cut));
                line = "";
                word = word.substring(cut);
            }
            String joined = line.length() == 0 ? word : line + " " + word;
            // An empty line always takes the word, so a single character wider than width still
            // lands on a line.
            if (line.length() == 0 || lineFont.stringWidth(joined) <= width) {
                line = joined;
            } else {
                result.addElement(line);
                line = word;
            }
        }
        // Empty text still yields one empty line; a text ending in "\n" adds no empty line after
        // the last one.
        if (line.length() > 0 || result.size() == 0) {
            result.addElement(line);
        }
        String[] out = new String[result.size()];
        result.copyInto(out);
        return out;
    }

    private static int textX()
    {
        return kind == BARE ? boxX + MARGIN : boxX + MARGIN + PAD;
    }

    // wrap width; the arrow column on the right stays free
    private static int textWidth()
    {
        // For a box 240 wide: 240 - 2 * (8 + 6) - 10 = 202 pixels.
        return (kind == BARE ? boxWidth - 2 * MARGIN : boxWidth - 2 * (MARGIN + PAD)) - ARROW;
    }

    // top and height of the room for the panel under the title band
    private static int panelTop()
    {
        // With a title, the panel starts below the 40 px band; without one, only the margin is
        // left.
        return boxY + (title.length() > 0 ? BAND : MARGIN);
    }

    private static int panelRoom()
    {
        return boxY + boxHeight - MARGIN - panelTop();
    }

    private static int linesPerPage()
    {
        // At least one line per page, even when the box is shorter than a line.
        int room = kind == BARE ? boxHeight - 2 * MARGIN : panelRoom() - 2 * PAD;
        return Math.max(1, room / font.getHeight());
    }

    private static int pageCount()
    {
        int perPage = linesPerPage();
        // Rounds up: 11 lines at 5 per page give 3 pages.
        return Math.max(1, (lines.length + perPage - 1) / perPage);
    }

    private static int rowHeight()
    {
        // Rows grow to fit the tallest icon plus 2 pixels.
        int height = font.getHeight() + 4;
        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != null) {
                height = Math.max(height, icons[i].getHeight() + 2);
            }
        }
        return height;
    }

    public static void draw(Graphics g)
    {
        if (kind == NONE) {
            return;
        }
        if (kind == BARE) {
            drawPage(g, textX(), boxY + MARGIN, false);
            return;
        }
        if (background != null) {
            // the backdrop colour shows through a transparent background image
            g.setColor(0x629ACE);
            g.fillRect(boxX, boxY, boxWidth, boxHeight);
            g.drawImage(background, boxX + (boxWidth >> 1), boxY + (boxHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        if (title.length() > 0) {
            Font bold = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
            int titleY = boxY + ((BAND - bold.getHeight()) >> 1);
            g.setFont(bold);
            // a dark shadow keeps the white title readable over the race view
            g.setColor(0);
            g.drawString(title, boxX + (boxWidth >> 1) + 1, titleY + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            g.drawString(title, boxX + (boxWidth >> 1), titleY, Graphics.TOP | Graphics.HCENTER);
        }
        int room = panelRoom();
        int rowH = rowHeight();
        int visibleRows = Math.max(1, (room - 2 * PAD) / rowH);
        int content;
        if (kind == LIST) {
            content = Math.min(labels.length, visibleRows) * rowH;
        } else {
            content = Math.min(lines.length, linesPerPage()) * font.getHeight();
        }
        int panelH = Math.min(room, content + 2 * PAD);
        int panelX = boxX + MARGIN;
        int panelY = panelTop() + ((room - panelH) >> 1);
        int panelW = boxWidth - 2 * MARGIN;
        drawPanel(g, panelX, panelY, panelW, panelH);
        if (kind == BOX) {
            drawPage(g, textX(), panelY + PAD, true);
            return;
        }
        // rows scroll so the highlighted one stays in view
        int first = Math.max(0, Math.min(AppState.selectedRow, labels.length - 1) - visibleRows + 1);
        int rowX = panelX + PAD;
        int rowW = panelW - 2 * PAD;
        g.setFont(font);
        // With 7 rows, 5 visible and row 6 selected, first is 6 - 5 + 1 = 2, so rows 2 to 6 show;
        // with row 2 selected, first is 0.
        for (int row = first; row < labels.length && row < first + visibleRows; row++) {
            int rowY = panelY + PAD + (row - first) * rowH;
            int labelX = rowX + 4;
            if (row == AppState.selectedRow) {
                g.setColor(DARK);
                g.fillRoundRect(rowX, rowY, rowW, rowH, 8, 8);
            }
            if (icons[row] != null) {
                g.drawImage(icons[row], labelX, rowY + (rowH >> 1), Graphics.LEFT | Graphics.VCENTER);
                labelX += icons[row].getWidth() + 4;
            }
            if (labels[row] != null) {
                g.setColor(row == AppState.selectedRow ? 0xFFFFFF : 0);
                // The label is centred in the space right of the icon, or of the row's inset when
                // it has none.
                g.drawString(labels[row], labelX + ((rowX + rowW - labelX) >> 1), rowY + ((rowH - font.getHeight()) >> 1), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    // the white rounded panel with a dark rim that holds text and rows (also the high scores')
    static void drawPanel(Graphics g, int x, int y, int width, int height)
    {
        g.setColor(DARK);
        // The white fill, inset by 2 pixels, leaves a dark rim 2 pixels wide.
        g.fillRoundRect(x, y, width, height, 12, 12);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 10, 10);
    }

    // the current page at x, y, with a small arrow when more pages follow
    private static void drawPage(Graphics g, int x, int y, boolean centred)
    {
        int lineH = font.getHeight();
        int perPage = linesPerPage();
        int width = textWidth();
        g.setFont(font);
        g.setColor(textColor);
        for (int i = 0; i < perPage && page * perPage + i < lines.length; i++) {
            String line = lines[page * perPage + i];
            // Centring uses the text width, which leaves out the arrow column.
            int lineX = centred ? x + ((width - font.stringWidth(line)) >> 1) : x;
            g.drawString(line, lineX, y + i * lineH, Graphics.TOP | Graphics.LEFT);
        }
        if (!isLastPage()) {
            // The 8 px arrow sits in the arrow column just right of the text, near the bottom of
            // the page's line slots.
            drawArrow(g, x + width + 1, y + perPage * lineH - 9, 8, true);
        }
    }

    // the 18x18 continue arrow, pointing down when on, right otherwise
    public static void drawContinueArrow(Graphics g, int x, int y, boolean on)
    {
        drawArrow(g, x, y, 18, on);
    }

    private static void drawArrow(Graphics g, int x, int y, int size, boolean down)
    {
        int end = size - 1;
        // Pointing down, the tip is at the bottom centre and the base runs along the top; pointing
        // right, the tip is mid-right and the base runs down the left edge. For size 18 (end 17),
        // the down tip is at x + 8, y + 17.
        int tipX = down ? x + (end >> 1) : x + end;
        int tipY = down ? y + end : y + (end >> 1);
        int otherX = down ? x + end : x;
        int otherY = down ? y : y + end;
        g.setColor(0xFFFFFF);
        // A white fill, then a dark outline drawn over its edges.
        g.fillTriangle(x, y, otherX, otherY, tipX, tipY);
        g.setColor(DARK);
        g.drawLine(x, y, otherX, otherY);
        g.drawLine(otherX, otherY, tipX, tipY);
        g.drawLine(tipX, tipY, x, y);
    }
}
