// Makes the parts of the frame that depend on the phone: the screen, the sound and the
// high-score tables.
public final class Factory
{
    public static final MainCanvas createCanvas()
    {
        return new MainCanvas();
    }

    public static final Sound createSound()
    {
        return new Sound();
    }

    public static final HighScores createHighScores()
    {
        return new HighScores();
    }
}
