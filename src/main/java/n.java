import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// Resources by number, all at the JAR root: /text.txt (one "id=text" line per text, UTF-8),
// /<id>.png images, /<id>.bin data (47 = levels), /<id>.wav sounds (read by w).
public final class n
{
    // text by Integer id, filled by a()
    private static Hashtable texts;

    public static void a()
    {
        texts = new Hashtable();
        try {
            InputStreamReader reader = new InputStreamReader(n.class.getResourceAsStream("/text.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int ch;
            do {
                ch = reader.read();
                if (ch == '\n' || ch == -1) {
                    addLine(line.toString());
                    line.setLength(0);
                } else if (ch != '\r') {
                    line.append((char) ch);
                }
            } while (ch != -1);
            reader.close();
        } catch (Exception ignored) {
            // Texts read before the failure stay; the others come back empty.
        }
    }

    private static void addLine(String line)
    {
        int equals = line.indexOf('=');
        if (equals <= 0) {
            return;
        }
        try {
            // The text keeps its spaces: texts that follow another in a dialog start with one.
            texts.put(new Integer(Integer.parseInt(line.substring(0, equals).trim())), line.substring(equals + 1));
        } catch (NumberFormatException ignored) {
        }
    }

    public static void b()
    {
        texts = null;
    }

    // text id, empty when the table has none
    public static String a_7(int id)
    {
        Object text = texts == null ? null : texts.get(new Integer(id));
        return text == null ? "" : (String) text;
    }

    // text id with {0}, {1} ... replaced by args; id -1 gives the args alone, joined
    public static String a(int id, String[] args)
    {
        if (id == -1) {
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < args.length; ++i) {
                joined.append(args[i]);
            }
            return joined.toString();
        }
        String template = a_7(id);
        StringBuffer result = new StringBuffer();
        int i = 0;
        while (i < template.length()) {
            char ch = template.charAt(i);
            int close = ch == '{' ? template.indexOf('}', i) : -1;
            if (close > i + 1) {
                try {
                    int index = Integer.parseInt(template.substring(i + 1, close));
                    if (index >= 0 && index < args.length) {
                        result.append(args[index]);
                        i = close + 1;
                        continue;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            result.append(ch);
            ++i;
        }
        return result.toString();
    }

    // data resource id, null when there is none
    public static DataInputStream a_3(int id)
    {
        InputStream in = n.class.getResourceAsStream("/" + id + ".bin");
        return in == null ? null : new DataInputStream(in);
    }

    // image id, null when there is none
    public static Image a_4(int id)
    {
        if (id < 0) {
            return null;
        }
        try {
            return Image.createImage("/" + id + ".png");
        } catch (Throwable missing) {
            return null;
        }
    }
}
