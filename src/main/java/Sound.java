import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Sound: plays the tune /<id>.wav through javax.microedition.media, one at a time.
public final class Sound
{
    // sound on or off
    public boolean a_4;

    private Player player;

    public void a(boolean on)
    {
        a_4 = on;
        if (!on) {
            c();
        }
    }

    // plays sound id loops times (-1 forever) when sound is on, stopping the one playing
    public void a(int id, int loops)
    {
        if (!a_4) {
            return;
        }
        c();
        try {
            InputStream in = Sound.class.getResourceAsStream("/" + id + ".wav");
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable noAudio) {
            // A phone or host without an audio line fails here: stay silent.
            c();
        }
    }

    public void c()
    {
        if (player == null) {
            return;
        }
        try {
            player.close();
        } catch (Throwable ignored) {
        }
        player = null;
    }
}
