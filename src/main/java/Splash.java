/*
 * Start-up splash: decodes a splash PNG and hands it to the canvas, centred on black.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Splash
{
    /**
     * Shows the image for 3000 ms (the first splash's wait is set to 1500 ms by the caller).
     * Missing or bad data throws, which the caller counts as a failed load.
     */
    public static void show(byte[] data)
    {
        MainCanvas.instance.setSplashImage(Image.createImage(data, 0, data.length), 3000, Graphics.HCENTER | Graphics.VCENTER, 0);
    }
}
