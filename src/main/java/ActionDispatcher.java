import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The file chooser (screen 48): it lists the files in the roots of the phone's file system
 * (JSR-75 FileConnection); picking one reads it and opens the send form (name 413, description 324)
 * whose Send is action 51. Other jobs do nothing.
 */
public final class ActionDispatcher {

    private ActionDispatcher() {
    }

    /** Opens the chooser over the screen that issued the command, titled with its label. */
    public static void open(Command command, boolean send) {
        MenuScreen screen = new MenuScreen(command.source, command.getLabel(), 0, 48);
        try {
            for (Enumeration roots = FileSystemRegistry.listRoots(); send && roots.hasMoreElements();) {
                String root = "file:///" + roots.nextElement();
                FileConnection dir = (FileConnection) Connector.open(root, Connector.READ);
                for (Enumeration names = dir.list(); names.hasMoreElements();) {
                    String name = (String) names.nextElement();
                    if (!name.endsWith("/")) {
                        Command pick = new Command(name, (short) 45);
                        pick.payload = root + name;
                        screen.addCommandItem(name, pick);
                    }
                }
                dir.close();
            }
        } catch (Exception e) {
        }
        screen.addCommand(Command.BACK);
        MainCanvas.instance.pushScreen(screen);
    }

    /** Mode 1 with a picked file (its URL) opens its send form; the chooser has no other job. */
    public static void dispatch(Command command, int mode) {
        if (mode != 1 || !(command.payload instanceof String)) {
            return;
        }
        String url = (String) command.payload;
        byte[] content = read(url);
        if (content == null) {
            return;
        }
        ContactData file = new ContactData(content);
        file.fileName = url.substring(url.lastIndexOf('/') + 1);
        MenuScreen form = new MenuScreen(command.source, file.fileName, 0, 48);
        form.addInputItem(413, file.fileName, 64, 0);
        form.addInputItem(324, "", 128, 0);
        Command send = new Command(1309, 4, 2, (short) 51);
        send.payload = file;
        form.addCommand(send);
        form.addCommand(Command.BACK);
        MainCanvas.instance.pushScreen(form);
    }

    /** Runs a chooser command that carries no file; the chooser has none. */
    public static void handle(Command command) {
    }

    /** Refreshes the chooser's commands after a selection change; the chooser has only Back. */
    public static void update() {
    }

    private static byte[] read(String url) {
        try {
            FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
            InputStream in = file.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            in.close();
            file.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
