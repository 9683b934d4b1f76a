/*
 * The device effects that may still run when the program shuts down: vibration and backlight flash.
 */
public final class Effects
{
    /** Switches the vibrator off. */
    public static void stop()
    {
        MainCanvas.display.vibrate(0);
    }

    /** Stops a backlight flash, so the backlight is back to normal. */
    public static void reset()
    {
        MainCanvas.display.flashBacklight(0);
    }
}
