import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Stand-in for the file and media chooser (a device feature): MIDP 2.0 gives no file access, so the
 * chooser (screen 48) offers the one picture the program carries, its own icon strip; picking it
 * opens the send form (name 413, description 324) whose Send is action 51. Other jobs do nothing.
 */
public final class ActionDispatcher {

    private ActionDispatcher() {
    }

    /** Opens the chooser over the screen that issued the command, titled with its label. */
    public static void open(Command command, boolean send) {
        MenuScreen screen = new MenuScreen(command.source, command.getLabel(), 0, 48);
        byte[] picture = send ? read("/icons.png") : null;
        if (picture != null) {
            ContactData file = new ContactData(picture);
            file.fileName = "icons.png";
            file.mimeType = "image/png";
            Command pick = new Command(file.fileName, (short) 45);
            pick.payload = file;
            screen.addCommandItem(file.fileName, pick);
        }
        screen.addCommand(Command.BACK);
        MainCanvas.instance.pushScreen(screen);
    }

    /** Mode 1 with a picked file opens its send form; the stand-in has no other chooser job. */
    public static void dispatch(Command command, int mode) {
        if (mode != 1 || !(command.payload instanceof ContactData)) {
            return;
        }
        ContactData file = (ContactData) command.payload;
        MenuScreen form = new MenuScreen(command.source, file.fileName, 0, 48);
        form.addInputItem(413, file.fileName, 64, 0);
        form.addInputItem(324, "", 128, 0);
        Command send = new Command(1309, 4, 2, (short) 51);
        send.payload = file;
        form.addCommand(send);
        form.addCommand(Command.BACK);
        MainCanvas.instance.pushScreen(form);
    }

    /** Runs a chooser command that carries no file; the stand-in has none. */
    public static void handle(Command command) {
    }

    /** Refreshes the chooser's commands after a selection change; the stand-in has only Back. */
    public static void update() {
    }

    private static byte[] read(String name) {
        try {
            InputStream in = ActionDispatcher.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
