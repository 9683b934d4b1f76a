/*
 * Voice-note recorder (microphone). Stand-in: the MIDP 2.0 media subset has no recording control,
 * so this only times the note for the canvas's "mm:ss/00:60" label and captures no sound.
 */
public final class Recorder
{
    /** The recording in progress, or null. */
    public static Recorder active;

    /** Start of the recording in ms, -1 when not started. */
    public long startTime = -1;

    /** Shows the elapsed time. */
    public ListEntry label;

    /**
     * Ends the recording; keep is true when the 60 s limit ended it (the stand-in has no sound to
     * keep or discard).
     */
    public void stop(boolean keep)
    {
        startTime = -1;
        if (active == this) active = null;
    }
}
