/**
 * Keeps a current and a saved int in static fields and moves them through a StateStream: writing
 * copies saved into current and the stream, reading sets both from the stream, and resetting
 * zeroes both before writing.
 */
public final class ResetState
{

    /*********************************** DATA MEMBERS *************************/

    private static int current = 0;
    private static int saved = 0;


    /**************************** PUBLIC METHODS ******************************/

    public static final int getCurrent()
    {
        return current;
    }

    public static final int getSaved()
    {
        return saved;
    }

    public static final void setSaved(int to)
    {
        saved = to;
    }

    public static final int codeFor(int slot)
    {
        // Slot 1 gives 199; slot 0 and every other slot give 198.
        switch (slot)
        {
            case 0: return 198;
            case 1: return 199;
            default: return 198;
        }
    }

    public static StateStream saveAndApply(StateStream stream)
    {
        stream.writeInt((current = saved));

        return stream;
    }

    public static StateStream captureAndApply(StateStream stream)
    {
        current = saved = stream.readInt();

        return stream;
    }

    public static StateStream resetAndApply(StateStream stream)
    {
        // Zeroing first makes the delegated write store 0.
        current = saved = 0;

        return saveAndApply(stream);
    }

}
