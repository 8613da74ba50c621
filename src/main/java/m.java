// Makes the parts of the frame that depend on the phone: the screen, the sound and the
// high-score tables.
public final class m
{
    public static final s a()
    {
        return new s();
    }

    public static final w a_3()
    {
        return new w();
    }

    public static final x a_4()
    {
        return new x();
    }
}
