/**
 * A command of the program: an lcdui Command (so the canvas can also show it natively) that carries
 * the action MainCanvas.processEvent switches on, and the screen, row and object it comes with.
 */
public class Command extends javax.microedition.lcdui.Command {

    // The named commands. Inside this class OK, BACK and EXIT name these fields, not the inherited
    // lcdui type numbers, so types are written as numbers: 1 SCREEN, 2 BACK, 3 CANCEL, 4 OK, 7 EXIT.
    // Priorities order the soft keys (MainCanvas.applyCommands): the lowest goes to the right key.

    /** Issued by a type-1 row: pushes the sub-screen in payload (action 7). */
    public static final Command ACTIVATE = new Command("", (short) 7);
    /** Submit of a form or native screen; processEvent picks the job by screenId (action 4). */
    public static final Command OK = new Command(3, 4, 3, (short) 4);
    /** Submit of the first and registration forms (action 4, screenId 5). */
    public static final Command NEXT = new Command(1300, 4, 3, (short) 4);
    /** Back to the parent of the visible screen (action 0). */
    public static final Command BACK = new Command(23, 2, 1, (short) 0);
    /** Issued by choice, check and toggle rows: "an entry changed" (action 12). */
    public static final Command EMPTY = new Command("", (short) 12);
    /** Issued by a command row that has no command of its own: nothing (action 15). */
    public static final Command DEFAULT = new Command("", (short) 15);
    /** Never issued; its action marks a gauge row without a follow-up command. */
    public static final Command NONE = new Command("", (short) 15);
    /** Exit the program (action 1). */
    public static final Command EXIT = new Command(10, 7, 1, (short) 1);
    /** Log in: the login form (action 52). */
    public static final Command LOGIN = new Command(26, 4, 2, (short) 52);
    /** Login settings form 64 (action 64). */
    public static final Command OPTIONS = new Command(9, 1, 2, (short) 64);
    /** Main list slot 0 for an online contact: compose (action 9). */
    public static final Command CHAT = new Command(56, 1, 1, (short) 9);
    /** Main list slot 0 for an offline contact or a group not joined: add it (action 18). */
    public static final Command INVITE = new Command(1301, 1, 1, (short) 18);
    /** Main list slot 1 on a closed group row: toggle flag 16 (action 12 on form 20). */
    public static final Command EXPAND = new Command(1302, 4, 2, (short) 12);
    /** Main list slot 1 on an open group row: toggle flag 16 (action 12 on form 20). */
    public static final Command COLLAPSE = new Command(1303, 4, 2, (short) 12);
    /** Delete the selected page or wallpaper of list 56, after a confirmation (action 4, screenId 56). */
    public static final Command DELETE = new Command(4, 1, 3, (short) 4);
    /** Screen-local commands of list 56: no case in processEvent, the screen handles them. */
    public static final Command MOVE_UP = new Command(1304, (short) 31);
    public static final Command MOVE_DOWN = new Command(1305, (short) 32);
    /** Screen-local command of a carousel panel: close the panel. */
    public static final Command CLOSE = new Command(446, (short) 33);
    /** Screen-local commands of the profile slots list 102. */
    public static final Command EXTRA = new Command(1306, (short) 36);
    public static final Command ADD_EXTRA = new Command(1307, (short) 37);
    /** Screen-local: rebuild the view after "#1" while form 29 is on top. */
    public static final Command RELOAD = new Command(1308, (short) 38);
    /** "#8": the chooser of ActionDispatcher (action 119). */
    public static final Command QUICK_ACTION = new Command(67, (short) 119);
    /** "#9": the form of action 92 (the quick texts). */
    public static final Command QUICK_LIST = new Command(21, (short) 92);
    /** Compose: send the text to the current chat (action 11). */
    public static final Command SEND = new Command(1309, 4, 2, (short) 11);
    /** Compose with the custom editor holding text: screen-local, the editor handles it. */
    public static final Command EDIT = new Command(1310, 4, 2, (short) 34);
    /** Compose: the emoticon picker, the form of action 70. */
    public static final Command EMOTICONS = new Command(1311, (short) 70);
    /** Compose: screen-local, the history of the chat. */
    public static final Command HISTORY = new Command(129, (short) 35);
    /** Compose: the details form of the current chat (action 187). */
    public static final Command DETAILS = new Command(1312, (short) 187);
    /** Compose: the format picker attached to the compose screen (action 82). */
    public static final Command FORMATTING = new Command(428, (short) 82);
    /** Compose: the file chooser of ActionDispatcher (action 50). */
    public static final Command SEND_FILE = new Command(1313, (short) 50);
    /** Invitation prompt: accept the first queued contact (action 159). */
    public static final Command ACCEPT = new Command(1314, 4, 3, (short) 159);
    /** Invitation prompt: the reject form of the first queued contact (action 161). */
    public static final Command REJECT = new Command(1315, 1, 3, (short) 161);
    /** Failure dialog: close it (action 0). */
    public static final Command DISMISS = new Command(23, 2, 1, (short) 0);
    /** Pending-events list: send them all (action 115) or drop them (action 116). */
    public static final Command acceptCommand = new Command(1314, 4, 3, (short) 115);
    public static final Command declineCommand = new Command(1316, 3, 2, (short) 116);
    /** Post-registration query screen 6: log in (action 4, screenId 6). */
    public static final Command defaultCommand = new Command(3, 4, 3, (short) 4);
    /** Modal message after a fatal error: back to the start screens (action 220). */
    public static final Command dismissCommand = new Command(3, 4, 3, (short) 220);
    /** Command of every contact row of the main list: compose (action 9). */
    public static final Command openCommand = new Command(56, 1, 1, (short) 9);
    /** Start screen: the first form, to register or log in (action 26). */
    public static final Command replyCommand = new Command(1317, 4, 3, (short) 26);
    /** Start screen: login settings form 64 (action 64). */
    public static final Command chatOptionsCommand = new Command(9, 1, 2, (short) 64);
    /** Main list slot 0 before the first selection: compose (action 9). */
    public static final Command openChatCommand = new Command(56, 1, 1, (short) 9);
    /** Main list slot 1: the add-contact form, the form of action 182 (as option 139 of sub-menu 276). */
    public static final Command addContactCommand = new Command(139, 1, 2, (short) 182);
    /** Main list: quit the program (action 10). */
    public static final Command quitCommand = new Command(1318, 7, 10, (short) 10);
    /** Left soft key over the command menu (no case in processEvent: the screen shows the menu). */
    public static final Command menuCommand = new Command(9, 1, 10, (short) 23);
    /** The same on the main list (screen 20). */
    public static final Command screenMenuCommand = new Command(9, 1, 10, (short) 14);
    /** Dispatched by MainCanvas.finish while the canvas is no longer in state 3: does nothing. */
    public static final Command shutdownCommand = new Command("", (short) 15);

    /** Code that processEvent switches on. */
    public short action;
    /** Id of the screen that issued the command, set when it is issued. */
    public int screenId;
    /** Screen that issued the command. */
    public Screen2 source;
    /** Object the command carries (a screen, row, contact, callback, follow-up command ...). */
    public Object payload;
    /** Row that issued the command. */
    public ListEntry entry;
    /** Form under the drop-down popup that issued the command. */
    public Screen2 context;
    /** Action 66: (label id, action) pairs of a sub-menu, then the id of its form. */
    public int[] subMenuItems;
    /** Type of the sub-screen a type-1 row opens (ACTIVATE). */
    public int targetType;

    /** Label text id, lcdui type, priority and action. */
    public Command(int labelId, int type, int priority, short action) {
        this(MXit.getString(labelId), type, priority, action);
    }

    /** Label text id and action; a plain screen command of low rank. */
    public Command(int labelId, short action) {
        this(MXit.getString(labelId), 1, 10, action);
    }

    /** Label text id, action 66 and the items of its sub-menu. */
    public Command(int labelId, short action, int[] subMenuItems) {
        this(labelId, action);
        this.subMenuItems = subMenuItems;
    }

    /** Label text and action. */
    public Command(String label, short action) {
        this(label, 1, 10, action);
    }

    /** Action only, never shown. */
    public Command(short action) {
        this("", action);
    }

    private Command(String label, int type, int priority, short action) {
        super(label, type, priority);
        this.action = action;
    }

    /** A new command with the same label, type, priority, action and sub-menu items. */
    public Command copy() {
        Command command = new Command(getLabel(), getCommandType(), getPriority(), action);
        command.subMenuItems = subMenuItems;
        return command;
    }

    /** Hands a command to the canvas as it is, without a screen to issue it. */
    public static void dispatch(Command command) {
        MainCanvas.instance.processEvent(command);
    }

    /** Details of a room: invite the ticked contacts (action 95). */
    public static final Command ROOM_INVITE = new Command(1301, 4, 2, (short) 95);
    /** Member list of a room: kick the ticked members (action 224). */
    public static final Command KICK = new Command(644, 4, 2, (short) 224);
    /** Own profile form: fetch the profile from the server again (action 19). */
    public static final Command REFRESH = new Command(1353, 1, 2, (short) 19);
}
