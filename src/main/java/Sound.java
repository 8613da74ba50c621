import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Sound: plays the tune /<id>.wav through javax.microedition.media, one at a time.
public final class Sound
{
    // sound on or off
    public boolean enabled;

    private Player player;

    public void setEnabled(boolean on)
    {
        enabled = on;
        if (!on) {
            stop();
        }
    }

    // plays sound id loops times (-1 forever) when sound is on, stopping the one playing
    public void play(int id, int loops)
    {
        if (!enabled) {
            return;
        }
        stop();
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
            stop();
        }
    }

    public void stop()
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
