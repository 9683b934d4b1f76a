/*
 * Implements the application's full-screen MIDP canvas: it paints one of two splash or loading
 * views or the stack of application screens, and it turns raw key and pointer events into actions
 * on the topmost screen. Most state is static and shared with the rest of the program:
 * screenStack, drawState, the current chat, the soft-key commands and the pending redraw bits in
 * colorScheme. Input handlers read peekScreen(), forward the event, then call refreshMenuState()
 * and updateCommands() so the current chat and the soft-key labels follow the new selection. The
 * handlers then request a redraw, and paint() consumes it. Pointer gestures are collected across
 * pointerPressed, pointerDragged and pointerReleased in pointerHistory. The two small queue
 * helpers guard eventQueue with synchronized blocks.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Receives every paint and input callback from the platform, and each input callback swallows its
 * own exceptions so that one faulty screen cannot stop later events from arriving.
 */
public final class MainCanvas
extends Canvas
implements Listener, Runnable
{
    public static boolean   showDebugInfo         = false;
    private static boolean   memoryCleanupPending = false;
    public  static boolean   exitRequested = false;
    public static MainCanvas instance;
    public static Display   display;
    /**
     * Holds the last height seen by paint; lastTick holds the matching width, and together they
     * let the screen-stack branch detect a resize.
     */
    private static int      lastHeight;
    private static int      lastTick;
    /**
     * Holds the canvas height, while canvasHeight holds the width, because paint() assigns
     * getWidth() and getHeight() to them in that order and every layout calculation in this class
     * uses them that way.
     */
    public static int        mode;
    public static int        canvasHeight;
    public boolean dirty;
    private static Vector    eventQueue     = new Vector();
    public static boolean closeRequest = false;
    public static long timestamp;
    public String[] lines;
    public String statusText = "";
    private String previousStatus = "";
    public String currentForm2;
    private String chatTitle          = "";
    private String displayName;
    private boolean statusChanged;
    private String pendingTitle;
    private String pendingMessage;
    public static Contact currentChat = new Contact();
    public static long lastEventTime;
    public static boolean closing2;
    public boolean loading;
    /**
     * Selects the painting and input path: 1 is the splash view and 3 is the screen stack; any
     * other value makes paint draw nothing and keyPressed ignore keys.
     */
    public static int drawState = 1;
    /**
     * Holds the screens from bottom to top; paint walks it from index 0 so that later entries draw
     * over earlier ones.
     */
    public static Vector screenStack = new Vector();
    private Vector savedScreens = new Vector();
    public int flushCounter = 0;
    private String  currentStatus;
    Image   splashImage;
    private int focusIndex;
    private int     progressMax;
    public int elapsedTicks;
    public boolean  active;
    public static Screen2 currentScreen;
    public static MenuScreen chatForm2;
    public static MenuScreen auxiliaryForm;
    public static MenuScreen mainForm;
    public static CarouselScreen historyPanel;
    // key sequences that unlock hidden features
    private int[]           fieldCodes = new int[] { 53, 56, 53, 53, 54, 51, 51 };
    private int[]           keyCodesB  = new int[] { 51, 54, 57, 56, 53 };
    /**
     * Counts how many leading keys of fieldCodes have been pressed in a row; secretIndex does the
     * same for keyCodesB.
     */
    private int             konamiIndex;
    private int             secretIndex;
    public boolean          cheatUnlocked;
    private boolean         canSubmit;
    private long lastActivity;
    public static Command leftCommand;
    public static Command cancelCommand;
    public static Command helpCommands;
    /**
     * Holds the key code of the last pressed key, or 0 after any release or pointer event, and is
     * the value the hidden key sequences are compared against.
     */
    public static int  frameCounter;
    private boolean commandMode;
    private int frameCounter2;
    private boolean scrolledByDrag;
    public static ConnectionWorker network;
    /**
     * Holds the redraw bits that paint() took from colorScheme for the current frame; colorScheme
     * collects the bits for the next frame and is reset to 0 at the start of every paint.
     */
    public static int       lastAction;
    public static int       colorScheme;
    public static boolean   painting;
    /**
     * Holds the y of the press that began the current pointer gesture; drag, fling and release all
     * compare against it to get a direction.
     */
    private static int pressedY;
    /**
     * Holds one Object[] {Long time, Integer x, Integer y} per recorded drag sample, and is
     * cleared at each press and each release.
     */
    private static Vector pointerHistory = new Vector();
    private boolean keyHeld;
    /**
     * Indexed by splashIndex, each value is used as a Graphics anchor for the logo and also
     * selects where the logo is placed.
     */
    private int[] splashAnimationSpeeds = new int[] { 3, 3 };
    /**
     * Indexed by splashIndex, gives the fill colour painted behind the splash logo.
     */
    private int[] splashColors = new int[] { 0, 0 };
    public int splashIndex;
    private Image logoImage;
    private boolean splashShaking;
    private boolean splashLabelShown;

    public final void paint(Graphics g)
    {
    	// A frame with no pending redraw bits is treated as if bits 27 were requested, so at least
    	// the top screen is painted.
    	if (colorScheme == 0)
    		colorScheme=27;
    	lastAction = colorScheme;
    	colorScheme = 0;
        // Refreshes the cached size on every paint, so the resize check further down compares it
        // with the previous frame.
        canvasHeight = getWidth();
        mode = getHeight();
        try
        {
            if (!loading)
            {
                Graphics g2d = g;

                switch (drawState)
                {
                    case 1:
                        int imageX = 0;
                        int imageY = 0;
                        // The anchor decides the placement: 3 (HCENTER|VCENTER) centres the logo,
                        // 36 (BOTTOM|LEFT) pins it to the bottom-left corner, and any other value
                        // leaves it at the origin.
                        int anchor = splashAnimationSpeeds[splashIndex];
                        if (anchor == 3)
                        {
                            imageX = canvasHeight >> 1;
                            imageY = MainCanvas.mode >> 1;
                        }
                        else if (anchor == 36)
                        {
                            imageY = MainCanvas.mode - 1;
                        }
                        g2d.setColor(splashColors[splashIndex]);
                        g2d.fillRect(0, 0, MainCanvas.canvasHeight, MainCanvas.mode);
                        if (logoImage != null)
                        {
                            if (splashShaking)
                            {
                                Random random = new Random();

                                // Random.nextInt() can be negative, so each offset lies between -5
                                // and 5 and the logo jitters around its resting point.
                                imageX += random.nextInt() % 6;
                                imageY += random.nextInt() % 6;
                            }
                            g2d.drawImage(logoImage, imageX, imageY,
                                            splashAnimationSpeeds[splashIndex]);
                            if (splashLabelShown)
                            {
                                g2d.setColor(0);
                                String string1 = MXit.getString(121);

                                // The label is drawn first in black at (0,0) and then again one
                                // pixel right and down in a second colour, so the black copy shows
                                // as a shadow.
                                g2d.drawString(string1, 0, 0, 20);
                                g2d.setColor(16776960);
                                g2d.drawString(string1, 1, 1, 20);
                            }
                        }
                        break;
                    case 3:
                        MainCanvas.painting = true;
                        // With input waiting to be flushed on a type-20 top screen, the buffered
                        // input is cleared and the commands are rebuilt before anything is drawn.
                        if (flushCounter != 0
                                        && MainCanvas.isTopScreenType(20))
                        {
                            flushInput();
                            updateCommands(true, true);
                        }
                        Screen2 last = MainCanvas.peekScreen();

                        // Painting goes ahead when the canvas is already marked dirty, is hidden,
                        // shows a type-5 screen or still has the recorded size; any other case is
                        // a resize, which is handled in the else branch.
                        if ((dirty || !isShown() || MainCanvas.peekScreen().type == 5)
                                        || (MainCanvas.lastTick == canvasHeight && MainCanvas.lastHeight == MainCanvas.mode))
                        {
                            // Nothing is drawn when the top screen is not a MenuScreen, or when
                            // overlay skipping is on and the top screen reports that it needs no
                            // repaint.
                            if (MXit.skipOverlayPaint && MainCanvas.drawState != 1 && !last.needsRepaint()
                                    || !(last instanceof MenuScreen))
                            {
                                break;
                            }
                            for (int index = 0; index < MainCanvas.screenStack.size(); index++)
                            {
                                // When lastAction has all bits of 27 set, every MenuScreen in the
                                // stack is repainted from the bottom up; otherwise only the
                                // topmost entry is. For example, lastAction 16 gives 16 & 27 = 16,
                                // so only the last index paints.
                                if (((MainCanvas.lastAction & 27) == 27
                                        || index >= MainCanvas.screenStack.size() - 1)
                                        && (MainCanvas.screenStack.elementAt(index) instanceof MenuScreen))
                                {
                                    MenuScreen menuscreen = (MenuScreen) MainCanvas.screenStack.elementAt(index);

                                    // Before a non-full-screen overlay is painted, the screens
                                    // under it are washed with translucent stripes: alpha 0x50
                                    // combined with the RGB of palette colour 0. lastAction then
                                    // becomes 27, so every later screen in the loop also paints.
                                    if (((lastAction == 32
                                                    || lastAction != 16) && !menuscreen.isFullScreen()) && Screen2.isOverlayType(menuscreen.type))
                                    {
                                        MenuScreen
                                                        .drawStripes(g2d,
                                                                        ((0x50000000) + (MenuScreen.palette
                                                                                        .getColor(0) & 0xffffff)),
                                                                        0, 0, MainCanvas.canvasHeight,
                                                                        MainCanvas.mode);
                                        MainCanvas.lastAction = 27;
                                    }
                                    if (MainCanvas.lastAction == 32)
                                    {
                                        MainCanvas.lastAction = 27;
                                    }
                                    // The clip is reset before each panel because a panel painted
                                    // earlier may have narrowed it.
                                    g2d.setClip(0, 0, MainCanvas.canvasHeight, MainCanvas.mode);
                                    menuscreen.paintPanel(g2d, menuscreen.scrollX, menuscreen.scrollY);
                                }
                            }
                        }
                        else
                        {
                            // On a resize the new size is stored first, so the next paint passes
                            // the size check, and the frame returns without drawing after marking
                            // the canvas dirty and notifying MXit.
                            MainCanvas.lastTick = canvasHeight;
                            MainCanvas.lastHeight = MainCanvas.mode;
                            showMessage(616, last);
                            dirty = true;
                            MXit.onCanvasResized();
                            return;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                Graphics g2d = g;
                // While active, progress has no known end: elapsedTicks advances 100 per frame and
                // wraps at progressMax + 100, so the bar sweeps repeatedly.
                if (MainCanvas.this.active) {
                    MainCanvas.this.elapsedTicks += 100;
                    MainCanvas.this.elapsedTicks %= (MainCanvas.this.progressMax + 100);
                }

                g2d.setColor(Theme.getColor(26));
                g2d.fillRect(0, 0, canvasHeight, mode);

                // Active progress shows the status followed by "...". Otherwise it shows a capped
                // percentage; for example, elapsedTicks 300 and progressMax 400 give 300*100/400 =
                // 75%.
                String text = MainCanvas.this.currentStatus == null ? "" : 
                        new StringBuffer().append(MainCanvas.this.currentStatus)
                            .append(MainCanvas.this.active ? "..." : " " + 
                                    Math.min(100, MainCanvas.this.elapsedTicks * 100 / MainCanvas.this.progressMax) + "%").toString();
                
                g2d.setFont(Font.getFont(0));
                // Layout calculations
                int w = MainCanvas.canvasHeight / 10;
                // The content area is nine tenths of the width, with a margin half as wide as w on
                // each side. For a width of 240: w = 24, x = 216, paddingX = 12 and centerX = 120.
                int x = (MainCanvas.canvasHeight - w);
                int fontHeight = MenuScreen.getFontDescent(g2d.getFont());
                int padding = MXit.percentOf(MainCanvas.mode, 30);
                // The block height is four padding units plus 1.5 font heights without an image,
                // or three padding units plus the image height and one font height with one;
                // paddingY then centres that block vertically.
                int totalContentHeight = (MainCanvas.this.splashImage == null) 
                    ? padding * 4 + (fontHeight * 3 >> 1) 
                    : padding * 3 + MainCanvas.this.splashImage.getHeight() + fontHeight;
                
                int paddingX = MainCanvas.canvasHeight - x >> 1;
                int paddingY = MainCanvas.mode - totalContentHeight >> 1;
                int centerX = paddingX + (x >> 1);
                int y = paddingY + padding;
                
                if (MainCanvas.this.splashImage == null) {
                    // y is moved down only long enough to draw the bar and is then restored, so
                    // the status text is drawn above the bar. With a width of 240, barX = 36 and
                    // the bar is 240 - 72 = 168 pixels wide.
                    y += padding + fontHeight;
                    int barX = paddingX + w;
                    drawProgressBar(g2d, barX, y, MainCanvas.canvasHeight - (barX << 1), fontHeight >> 1,
                                    MainCanvas.this.elapsedTicks, MainCanvas.this.progressMax);
                    y -= padding + fontHeight;
                } else {
                    // the image is a strip of five animation frames
                    int frameWidth = MainCanvas.this.splashImage.getWidth() / 5;
                    // Only one frame of the strip is visible: the clip covers a single frame
                    // centred in the content area, and the image is shifted left by frameWidth *
                    // focusIndex to bring the chosen frame under it.
                    int frameX = paddingX + (x - frameWidth >> 1);
                    g2d.setClip(frameX, y, frameWidth, MainCanvas.this.splashImage.getHeight());
                    g2d.drawImage(MainCanvas.this.splashImage, frameX - frameWidth * MainCanvas.this.focusIndex, y,
                                    20);
                    // Steps to the next of the five frames on every paint, wrapping from 4 back to
                    // 0.
                    MainCanvas.this.focusIndex++;
                    MainCanvas.this.focusIndex %= 5;
                    y += padding + MainCanvas.this.splashImage.getHeight();
                    // The full-canvas clip is restored so the text below is not cut to the frame
                    // rectangle.
                    g2d.setClip(0, 0, MainCanvas.canvasHeight, MainCanvas.mode);
                }

                // Moves y up by the font's top offset so the text's visible top, not its line box,
                // sits at the computed position.
                y -= MenuScreen.getFontTopOffset(g2d.getFont());

                g2d.setColor(16777215);
                if (g2d.getFont().stringWidth(text) > MainCanvas.canvasHeight - w) {
                    // String wrapping for long text
                    String textToDraw = new StringBuffer().append(text).append(" ").toString();
                    String substring = "";
                    int textWidth = 0;
                    int index = 0;
                    for (int i = 0; i < textToDraw.length(); i++) {
                        if (textToDraw.charAt(i) == ' ') {
                            // Measures the segment from the previous space up to this one; every
                            // segment after the first starts with that space, so the spacing
                            // between words is kept.
                            int width = g2d.getFont().charsWidth(textToDraw.toCharArray(), index, i - index);
                            if (textWidth + width < MainCanvas.canvasHeight - w) {
                                textWidth += width;
                                substring = new StringBuffer().append(substring).append(textToDraw.substring(index, i))
                                                .toString();
                            } else {
                                // When the segment would overflow the line, the line built so far
                                // is drawn centred (anchor 17, HCENTER|TOP) and the segment starts
                                // the next line.
                                g2d.drawString(substring, centerX, y, 17);
                                y += g2d.getFont().getHeight();
                                substring = textToDraw.substring(index, i);
                                textWidth = width;
                            }
                            index = i;
                        }
                    }
                    // Draws the last line, which is still pending when the loop ends.
                    g2d.drawString(substring, centerX, y, 17);
                } else {
                    // Draw single line if text fits
                    g2d.drawString(text, centerX, y, 17);
                }
            }
        } catch (Throwable e) {
            // Ignore painting errors
        }
        // Clears the flag that the screen-stack branch set while it was painting.
        painting = false;
    }
    
    /**
     * Adds fallback game actions for devices that map none to the number keys, and returns 0 for
     * key codes that the platform rejects.
     */
    public final int getGameAction(int keycode)
    {
        try
        {
            int i = super.getGameAction(keycode);
            // Only when the platform gives no action are the keys mapped: 8 to DOWN, 2 to UP, 6 to
            // RIGHT, 4 to LEFT, and 5 or code -5 to FIRE; any other key keeps the 0.
            if (i == 0)
            {
                switch (keycode)
                {
                    case 56:
                        return 6;
                    case 50:
                        return 1;
                    case 54:
                        return 5;
                    case 52:
                        return 2;
                    default:
                        if (keycode == -5 || keycode == 53)
                        {
                            return 8;
                        }
                }
            }
            return i;
        }
        catch (IllegalArgumentException illegalargumentexception)
        {
            return 0;
        }
    }

    /**
     * Called on every key press, pointer press and pointer release while the main screens are
     * active. It records the time of the activity and resets the connection retry delay. A pending
     * closing2 flag is cleared and sent as status code 1.
     */
    private void touch()
    {
        lastActivity = System.currentTimeMillis();
        ConnectionWorker.retryDelay = 7000;
        if (closing2)
        {
            closing2 = false;
            alert(1);
        }
    }

    /**
     * Sends the status code along with chatForm2 text 364, then stores the code as the presence
     * state and requests a redraw with bit 1. Only code 2 can flash the backlight, and only when
     * that option is set.
     */
    public static void alert(int iCode)
    {
        network.sendStatus(iCode, chatForm2.getText(364));
        if (iCode == 2 && MXit.flashBacklightOnAlert)
        {
            MainCanvas.display.flashBacklight(0);
        }
        MXit.presenceState = iCode;
        MainCanvas.requestRedraw(1);
    }

    private static void sendNotice()
    {
        network.sendNotice(chatForm2.getLabel(80));
    }

    public final void pointerDragged(int x, int y)
    {
        try
        {
            // The first drag after a press finds the history empty, since pointerPressed cleared
            // it, so that sample is recorded without scrolling. Later samples go to the screen's
            // drag first and are recorded only if the screen did not consume them.
            Screen2 screen = touchedScreen();
            boolean consumed = false;
            if (pointerHistory.size() > 0)
            {
                consumed = screen.drag(x, y, pressedY);
                updateCommands(false, true);
            }
            if (!consumed)
            {
                pointerHistory.addElement(new Object[] { new Long(System.currentTimeMillis()), new Integer(x), new Integer(y) });
            }
            MenuScreen form;
            if ((form = getCurrentForm()) != null)
            {
                form.onDrag();
            }
        }
        catch (Exception exception)
        {
        }
    }

    public final void pointerReleased(int x, int y)
    {
        try
        {
            int distance = 0;
            long duration = 0L;
            // At least two samples are needed to measure a gesture. For example, samples at 1000
            // ms (y=100) and 1150 ms (y=160) give distance 60 and duration 150; with fewer samples
            // the duration stays 0 and the release counts as a tap.
            if (pointerHistory.size() > 1)
            {
                Object[] first = (Object[]) pointerHistory.firstElement();
                Object[] last = (Object[]) pointerHistory.lastElement();
                long startTime = ((Long) first[0]).longValue();
                long endTime = ((Long) last[0]).longValue();
                int startY = ((Integer) first[2]).intValue();
                distance = Math.abs(((Integer) last[2]).intValue() - startY);
                duration = Math.abs(startTime - endTime);
            }
            Screen2 screen = peekScreen();
            // The history is cleared before fling or release runs, so the next gesture starts
            // empty even if either one throws.
            pointerHistory.removeAllElements();
            if (duration > 0L)
            {
                // A gesture with a measured duration becomes a fling whose direction is downward
                // when the pointer ends below the press. scrolledByDrag records whether it
                // scrolled, which stops the release from also counting as a tap.
                scrolledByDrag = touchedScreen().fling(distance, duration, y > pressedY);
            }
            else
            {
                scrolledByDrag = false;
                screen.release(y, pressedY);
            }
            frameCounter2 = 0;
            frameCounter = 0;
            if (drawState == 3 && !loading)
            {
                touch();
                if (peekScreen() instanceof MenuScreen)
                {
                    MenuScreen form = (MenuScreen) peekScreen();
                    SoftKeyBar bar = form.getSoftKeyBar();
                    // A release inside the soft-key bar is not passed on as a tap, because the
                    // matching press already acted on it in pointerPressed.
                    if ((!MXit.softKeysEnabled || y < bar.top || y >= bar.top + bar.height) && !scrolledByDrag)
                    {
                        form.tapAt(x, y);
                    }
                    updateCommands(false, true);
                }
            }
            else if (drawState == 1)
            {
                keyHeld = true;
            }
            frameCounter2 = 0;
            frameCounter = 0;
        }
        catch (Exception exception)
        {
        }
    }

    public final void pointerPressed(int x, int y)
    {
        try
        {
            if (drawState == 3 && !loading)
            {
                touch();
                Screen2 screen;
                if ((screen = touchedScreen()) instanceof MenuScreen)
                {
                    MenuScreen form = (MenuScreen) screen;
                    SoftKeyBar bar = form.getSoftKeyBar();
                    // A press inside the soft-key bar acts at once; any other press starts a new
                    // gesture by recording its y and clearing the old samples.
                    if (MXit.softKeysEnabled && y >= bar.top && y < bar.top + bar.height)
                    {
                        form.tapAt(x, y);
                    }
                    else
                    {
                        pressedY = y;
                        pointerHistory.removeAllElements();
                    }
                }
            }
            else if (drawState == 1)
            {
                keyHeld = true;
            }
            frameCounter2 = 0;
            frameCounter = 0;
        }
        catch (Exception exception)
        {
        }
    }

    // Maps device specific soft keys to 1000 (left) and 1001 (right), 0 for other keys
    public static int getSoftKeyId(int keycode) {
        String result = "";
        try
        {
            // The key name is read first so that, with the DOWN-name option set, a key named
            // "DOWN" returns 0 even if its code also matches a soft-key code below. If the lookup
            // throws, result stays "" and the name search further down returns 0.
            result = MainCanvas.instance.getKeyName(keycode);
            if (MXit.ignoreDownKeyName && "DOWN".equals(result))
            {
                return 0;
            }
        }
        catch (Exception exception)
        {
        }
        if (keycode == -6 || keycode == -21 || keycode == -202)
        {
            return 1000;
        }
        if (keycode == -7 || keycode == -22 || keycode == -203)
        {
            return 1001;
        }
        try
        {
            // Only text after "SOFT" is searched: a "1" means left, and a "2" or "4" means right.
            // For example, "SOFT2" gives 1001, and a name without "SOFT" gives 0.
            int pos = result.indexOf("SOFT");

            if (pos == -1)
            {
                return 0;
            }
            else if (result.indexOf("1", pos) != -1)
            {
                return 1000;
            }
            else if (result.indexOf("2", pos) != -1)
            {
                return 1001;
            }
            else if (result.indexOf("4", pos) != -1)
            {
                return 1001;
            }
        }
        catch (IllegalArgumentException e)
        {
            return 0;
        }
        return 0;
    }

    public final void keyPressed(int keycode) {
        try
        {
            // A different key resets the secondary counter; pressing the same key again leaves
            // both counters unchanged.
            if (frameCounter != keycode)
            {
                frameCounter2 = 0;
                frameCounter = keycode;
            }
            touch();
            Screen2 screen;

            // Hidden sequences are not tracked while a ContactScreen, or a screen owned by one, is
            // on top, so keys typed there do not count toward them.
            if (!((screen = peekScreen()) instanceof ContactScreen) && (screen.owner == null || !(screen.owner instanceof ContactScreen))) {
                if (!cheatUnlocked) {
                    // A wrong key sets the count back to 0 without checking whether it starts the
                    // sequence again. Once the flag is set, the array is no longer indexed, so the
                    // index never passes its length.
                    if (fieldCodes[konamiIndex] == frameCounter) {
                        konamiIndex++;
                    } else {
                        konamiIndex = 0;
                    }
                    if (konamiIndex >= fieldCodes.length) {
                        cheatUnlocked = true;
                        if (MainCanvas.isTopScreenType(41)) {
                            MenuScreen.reload(41);
                        }
                    }
                }

                if (!canSubmit) {
                    if (keyCodesB[secretIndex] == frameCounter) {
                        secretIndex++;
                    } else {
                        secretIndex = 0;
                    }
                    // Completing the second sequence clears the stored login name, password and
                    // login state and saves the settings; canSubmit then stays true, so this
                    // happens at most once.
                    if (secretIndex >= keyCodesB.length) {
                        canSubmit = true;
                        MXit.lastLoginName = "";
                        MXit.setLoginState(0, false);
                        MXit.setPassword("");
                        MXit.setLoginName("");
                        MXit.saveSettings();
                    }
                }
            }

            // During loading, keys are dropped everywhere except on the splash view.
            if (loading && drawState != 1) {
                frameCounter2 = 0;
                frameCounter = 0;
                return;
            }

            switch (drawState) {
                case 1:
                    int key = keycode;
                    // The splash view first tries the raw key code and then its game action; if
                    // neither is handled, keyHeld is set.
                    if (!handleKey(key)) {
                        try {
                            int gameAction;
                            if ((gameAction = rawGameAction(key)) != 0) {
                                key = gameAction;
                            }
                        } catch (Exception e) {
                        }
                        if (!handleKey(key)) {
                            keyHeld = true;
                        }
                    }
                    break;

                case 3:
                    boolean transferred = true;
                    boolean focus = false;
                    if (screen instanceof MenuScreen) {
                        MenuScreen menuScreen = (MenuScreen) screen;
                        // The screen held in currentScreen receives every key directly, bypassing
                        // soft keys and shortcuts.
                        if (menuScreen == MainCanvas.currentScreen) {

                            menuScreen.keyAction(keycode, getGameAction(keycode));
                        } else {

                            int func = getSoftKeyId(keycode);
                            // While logged in, a ContactScreen receives every key except the left
                            // soft key.
                            if ((func == 0 || func == 1001) && MXit.loggedIn && menuScreen instanceof ContactScreen) {
                                menuScreen.keyAction(keycode, getGameAction(keycode));

                            } else {
                                refreshMenuState();
                                // '#' followed by another key triggers a shortcut
                                if (commandMode) {
                                    // In command mode, the key after '#' picks a shortcut. Keys
                                    // that reach the default branch, including '*', which falls
                                    // through to it, end command mode without saving and go on to
                                    // the normal handling below.
                                    switch (keycode) {
                                        case 35:
                                            MXit.toggleHashOption();
                                            if (screen.screenId == 105) {
                                                MenuScreen.reload(173);
                                            }
                                            break;
                                        case 42:
                                            if (MXit.starOptionAllowed) {
                                                MXit.setStarOption(!MXit.starOption);
                                            }
                                        default:
                                            commandMode = false;
                                            break;

                                        case 48:
                                            // Cycles the display mode through 0, 1 and 2.
                                            MXit.displayModeIndex = ++MXit.displayModeIndex % 3;
                                            markPending(4);
                                            break;

                                        case 49:
                                            MXit.hideOffline = !MXit.hideOffline;
                                            if (screen.screenId == 29) {

                                                MainCanvas.mainForm.execute(Command.RELOAD);
                                            }
                                            // A current chat with id 0 is replaced by the default
                                            // contact after the offline filter changes.
                                            if (MainCanvas.currentChat.id == 0) {
                                                MainCanvas.currentChat = MainCanvas.defaultContact();
                                            }

                                            MXit.saveOptions();
                                            markPending(4);
                                            break;

                                        case 50:
                                            pushScreen(MainCanvas.chatForm2);
                                            break;

                                        case 51:
                                            if (MXit.loggedIn) {
                                                switchMode(false);
                                                if (MainCanvas.isTopScreenType(23)) {
                                                    MenuScreen.reload(174);
                                                }
                                            }
                                            break;

                                        case 52:
                                            if (MXit.backShortcutAllowed) {
                                                goBack();
                                            }
                                            break;

                                        case 54:
                                            MXit.showClock = !MXit.showClock;

                                            MainCanvas.updateClock();
                                            if (MainCanvas.isTopScreenType(23)) {
                                                MenuScreen.reload(174);
                                            }
                                            break;

                                        case 55:
                                            MenuScreen.reload(132);
                                            break;

                                        case 56:
                                            if (MXit.eightShortcutAllowed && screen.screenId != 48) {
                                                screen.execute(Command.QUICK_ACTION);
                                            }
                                            break;

                                        case 57:
                                            if (MXit.nineShortcutAllowed && screen.screenId != 37) {
                                                screen.execute(Command.QUICK_LIST);
                                            }
                                            break;
                                    }
                                    // A shortcut that was handled leaves command mode set, so it
                                    // is cleared here, the options are saved and a full redraw
                                    // (27) is requested before the key is consumed.
                                    if (commandMode) {
                                        commandMode = false;
                                        MXit.saveOptions();
                                        MainCanvas.requestRedraw(27);
                                        return;
                                    }
                                }
                                if (MXit.softKeysEnabled && getSoftKeyId(keycode) == 1000) {
                                    transferred = true;
                                    menuScreen.execute(leftCommand);

                                } else if (MXit.softKeysEnabled && getSoftKeyId(keycode) == 1001) {
                                    // The right soft key runs the cancel command and requests no
                                    // redraw afterwards.
                                    transferred = false;
                                    menuScreen.execute(cancelCommand);


                                } else if (keycode == 51 || keycode == 57) {
                                    menuScreen.keyAction(keycode, 0);
                                    focus = true;

                                } else if (keycode == 52 && MainCanvas.historyPanel == menuScreen) {
                                    transferred = menuScreen.keyAction(keycode, 2);

                                } else if (keycode == 54 && MainCanvas.historyPanel == menuScreen) {
                                    transferred = menuScreen.keyAction(keycode, 5);

                                } else if (keycode == 49 || keycode == 55) {
                                    boolean cycled;
                                    // Keys 1 and 7 jump backward or forward. With the main list
                                    // showing, they move to the next entry of kind 14; with a
                                    // type-80 screen on top, they move to the next page with
                                    // unread content. Otherwise the key is consumed without a
                                    // redraw.
                                    if (MXit.quickSwitchLevel <= 0 || !isShowing((Screen2) MainCanvas.mainForm)) {
                                        if (MXit.quickSwitchLevel <= 0 || !MainCanvas.isTopScreenType(80)) {
                                            cycled = false;
                                        } else {
                                            // move to the previous or next page that has unread content
                                            CarouselScreen carousel = MainCanvas.historyPanel;
                                            int step = keycode == 49 ? -1 : 1;
                                            int page = carousel.current;
                                            int size = carousel.pages.size();
                                            do {
                                                // Adding size keeps the index non-negative. For
                                                // example, with size 4 and current 1, key 1 visits
                                                // pages 0, 3 and 2, and the loop stops when it is
                                                // back at 1.
                                                page = (page + step + size) % size;
                                                if (carousel.unreadKeys.contains(((MenuScreen) carousel.pages.elementAt(page)).getKey())) {
                                                    carousel.showPage(page);
                                                    carousel.layoutPages();
                                                    carousel.refreshTitle();
                                                    break;
                                                }
                                            } while (page != carousel.current);
                                            cycled = true;
                                        }
                                    } else {
                                        // move the selection until an entry of kind 14 or the start is reached
                                        int start = MainCanvas.mainForm.getFocusIndex();
                                        // The loop also stops when the focus returns to where it
                                        // started, so a list with no kind-14 entry cannot loop
                                        // forever.
                                        do {
                                            MainCanvas.mainForm.keyAction(0, keycode == 49 ? 1 : 6);
                                        } while (MainCanvas.mainForm.getSelected().kind != 14
                                                        && MainCanvas.mainForm.getFocusIndex() != start);
                                        cycled = true;
                                    }
                                    transferred = cycled;
                                    focus = cycled;
                                } else if (keycode == 35 && MXit.hashShortcutsEnabled) {
                                    // '#' only arms command mode; the next key press picks the
                                    // shortcut.
                                    commandMode = true;
                                    return;

                                } else if (Math.abs(keycode) == 8 && MainCanvas.getCurrentForm().canGoBack()) {
                                    processEvent(Command.BACK);
                                    return;
                                } else {
                                    int gameAction;
                                    switch (gameAction = getGameAction(keycode)) {
                                        case 1:
                                        case 6:
                                            menuScreen.keyAction(keycode, gameAction);
                                            focus = true;
                                            break;

                                        // LEFT and RIGHT repaint only if the screen reports that
                                        // it used the key, while UP and DOWN always repaint and
                                        // refresh the commands.
                                        case 2:
                                        case 5:
                                            transferred = menuScreen.keyAction(keycode, gameAction);
                                            focus = transferred;
                                            break;

                                        case 8:
                                            if (MXit.extendedCommands
                                                            && (MainCanvas.helpCommands != null || MainCanvas.leftCommand != null)) {

                                                // With extended commands, FIRE runs the help command
                                                // if there is one, else the left command; without
                                                // them it selects the focused item.
                                                menuScreen.execute((MainCanvas.helpCommands != null)
                                                                ? MainCanvas.helpCommands
                                                                : MainCanvas.leftCommand);
                                            } else {
                                                menuScreen.select();
                                            }
                                            transferred = false;
                                            break;

                                        default:
                                            transferred = false;
                                            menuScreen.keyAction(keycode, gameAction);
                                            break;
                                    }
                                }
                                MainCanvas.refreshMenuState();
                                if (focus) {
                                    updateCommands(false, true);
                                }
                                if (transferred) {
                                    // Overlay screens request redraw bit 16 and other screens bit
                                    // 8; paint uses these bits to decide how much of the stack to
                                    // draw.
                                    MainCanvas.requestRedraw((Screen2.isOverlayType(MainCanvas
                                                    .peekScreen().type)) ? 16 : 8);
                                }
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {

        }
    }

    public static void refreshMenuState()
    {
        // On screen 20, the selected entry's contact becomes the current chat; its notified flag
        // is cleared only when the selection actually changes.
        if (peekScreen().screenId == 20)
        {
            ListEntry entry = mainForm.getSelected();

            if (entry != null)
            {
                Contact contact = (Contact) entry.data;
                if (currentChat != contact)
                {
                    currentChat = contact;
                    contact.setNotified(false);
                }
            }
        }
        else if (peekScreen() == historyPanel)
        {
            // On the history carousel, the current chat follows the contact of the page being
            // shown.
            currentChat = ((ChatScreen) historyPanel.getCurrentPage()).contact;
        }
    }

    private void goBack()
    {
        CarouselScreen carousel = historyPanel;
        // Closes the visible chat page, then shows the main form if no pages remain or the
        // carousel otherwise.
        carousel.closePage(carousel.getCurrentPage());
        pushScreen((carousel.pages.size() == 0) ? (Screen2) MainCanvas.mainForm : historyPanel);
    }

    public final void updateCommands(boolean destroy, boolean apply)
    {
        Screen2 screen = peekScreen();
        if (screen instanceof MenuScreen)
        {
            MenuScreen menuscreen = (MenuScreen) screen;
            ListEntry listentry = menuscreen.getSelected();

            // Only the screens listed here get their commands rebuilt; any other screen id returns
            // early, so applyCommands is not called for it.
            switch (menuscreen.screenId) {
                case 20:
                    // Slot 0 offers INVITE when the current chat is offline or is a group not yet
                    // joined, and CHAT otherwise.
                    mainForm.commands.setElementAt((Contact.isOffline(MainCanvas.currentChat.presence) || (MainCanvas.currentChat.isGroup() && !MainCanvas.currentChat.isJoined()) ? Command.INVITE
                                    : Command.CHAT), 0);
                    if (MXit.extendedCommands) {
                        // With extended commands, slot 1 offers COLLAPSE for an expandable entry
                        // that has flag 16 and EXPAND for one without it; otherwise it offers a
                        // group command for group chats, or OPTIONS.
                        mainForm.commands.setElementAt((listentry != null && listentry.isExpandable()) ? ((listentry.hasFlag(16) ? Command.COLLAPSE
                                        : Command.EXPAND))
                                        : ((MainCanvas.currentChat.isGroup())
                                                        ? (new Command(19, 4, 2, (short) 13))
                                                        : Command.OPTIONS), 1);
                    }
                    break;

                case 25:
                    MenuScreen.refreshSelection();
                    break;

                case 42:
                    GroupEntry groupentry = (GroupEntry) listentry.data;

                    menuscreen
                                    .setTitle(new StringBuffer().append(groupentry.name).append(" ").append(
                                                    groupentry.detail).toString());
                    MainCanvas.requestRedraw(1);
                    break;

                case 48:
                    ActionDispatcher.update();
                    break;

                case 56:
                    // DELETE is added first and removed again for cache pages, while the move
                    // commands are offered only for entries whose linkId is not -1.
                    menuscreen.addCommand(Command.DELETE);
                    if (listentry.linkId != -1) {
                        menuscreen.addCommand(Command.MOVE_UP);
                        menuscreen.addCommand(Command.MOVE_DOWN);
                    } else {
                        menuscreen.removeCommand(Command.MOVE_UP);
                        menuscreen.removeCommand(Command.MOVE_DOWN);
                    }
                    if (listentry.data instanceof CachePage) {
                        menuscreen.removeCommand(Command.DELETE);
                    }
                    break;

                case 102:
                    // EXTRA is removed first and added back only while profile slot 1 is set, so
                    // it cannot be listed twice.
                    menuscreen.removeCommand(Command.EXTRA);
                    if (MXit.eightShortcutAllowed && MXit.eightOption) {
                        menuscreen.addCommand(Command.ADD_EXTRA);
                    }
                    if (MXit.profile.slots[1] != null) {
                        menuscreen.addCommand(Command.EXTRA);
                    }
                    break;

                default:
                    return;
            }
            if (apply) {
                applyCommands(menuscreen, destroy);
            }
        }
    }

    public final void keyReleased(int keycode)
    {
        try
        {
            // The first key release ever seen is recorded and saved once.
            if (!MXit.keyReleaseSeen)
            {
                MXit.keyReleaseSeen = true;
                MXit.saveOptions();
            }
            frameCounter2 = 0;
            frameCounter = 0;
            // A key code of 0 is not forwarded to the top screen.
            if (keycode != 0)
            {
                peekScreen().onKeyReleased();
            }
        }
        catch (Exception exception)
        {
        }
    }

    private static void enqueue(Contact contact) {
		// Adds and removes happen under the queue's own lock, so callers on other threads see a
		// consistent queue; items are appended at the end.
		synchronized (MainCanvas.eventQueue) {
			MainCanvas.eventQueue.addElement(contact);
		}
	}

    /**
     * Removes the oldest entry; an empty queue is left unchanged.
     */
    public static void dequeue() {
		synchronized (MainCanvas.eventQueue) {
			if (!MainCanvas.eventQueue.isEmpty())
				MainCanvas.eventQueue.removeElementAt(0);
		}
	}

}
