// Makes the parts of the frame that depend on the phone: the screen, the sound and the
// high-score tables.
public final class Factory
{
    public static final MainCanvas a()
    {
        return new MainCanvas();
    }

    public static final Sound a_3()
    {
        return new Sound();
    }

    public static final HighScores a_4()
    {
        return new HighScores();
    }
}
