/*
 * The central canvas and display host for the app. It keeps a static stack of Screen2 views and
 * decides which one is visible, and pushScreen rebuilds that stack for each kind of screen.
 * applyCommands maps the top screen's commands either onto native lcdui commands or onto
 * self-drawn left, middle and cancel soft keys plus an overflow menu. requestRedraw gathers redraw
 * bits in repaintFlags and repaints only while this canvas is current. activate must run first,
 * because the constructor and most static methods read display and instance. The exit paths either
 * hand off to the network worker or end in finish.
 */
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import javax.microedition.rms.RecordStore;

/**
 * Singleton: the constructor stores itself in instance, and the static helpers below dereference
 * instance and display without checks.
 */
public final class MainCanvas extends Canvas implements Listener, Runnable {
    public static boolean debugMode = false;
   private static boolean suspended = false;
    public static boolean stateFlag = false;

    public static MainCanvas instance;        // singleton instance
   public static Display display;

    /**
     * Holds the last height seen by paint; lastWidth holds the matching width, and together they
     * let the screen-stack branch detect a resize.
     */
   private static int lastHeight;
    private static int      lastWidth;

    /**
     * Holds the canvas height, while canvasWidth holds the width, because paint() assigns
     * getWidth() and getHeight() to them in that order and every layout calculation in this class
     * uses them that way.
     */
    /** device screen height */
   public static int canvasHeight;

    /** device screen width */
   public static int canvasWidth;
   public boolean resizePending;

    /**
     * Holds Contact entries waiting to be shown as a notice or an accept/reject prompt. run reads
     * it only while holding its monitor.
     */
	/**
	 * Actions 24, 53, 159, 161 and 193 read the first element of this queue as the contact they
	 * act on, so it must be non-empty when those actions fire.
	 */
    private static Vector    eventQueue     = new Vector();

	public static boolean contactPromptShown = false;
	public static boolean alertShown = false;
    public static long timestamp;
    private byte[] key;
	public String[] countryEntries;
	public String countryCode = "";
    private String     countryName = "";
	public String languageCode = "";
   public String regionCode = "";
    private String loginName = "";
    private String loginPassword = "";
    private String activationCode;
	public String[] languageEntries;
	public String[] regionEntries;
  private String[] menuItems;
	private boolean hasLanguages;
	private boolean hasRegions;
    private String registrationUrl;
    private String authDetails;
   private boolean hidden;

	/**
	 * Starts as an empty Contact, and resetSession resets it to one; action 11 replaces it with a
	 * Contact payload and action 123 replaces it with the newly selected list row.
	 */
   public static Contact currentChat = new Contact();
   public static long startTime;
   public static String clockText = "";
    public static boolean idleAway;

  /**
   * Contacts made from type-44 invitation events are appended here and kept for later use.
   */
	/**
	 * Holds room contacts whose members field is a comma-separated address list; action 224 takes
	 * one out, rewrites its members and appends it back, and action 123 drops a deleted room's
	 * entry.
	 */
    private static Vector roomContacts = new Vector();
    public boolean loading;

    /**
     * Selects the painting and input path: 1 is the splash view and 3 is the screen stack; any
     * other value makes paint draw nothing and keyPressed ignore keys.
     */
    /**
     * Read by run and runLoadSequence. 1 makes run start the load sequence, 2 holds that sequence
     * in a repaint wait, 3 is set once the splash finishes, and 5 ends run and aborts the
     * sequence.
     */
	/**
	 * processEvent acts only while this equals STATE_CHAT; action 137 sets it back to 1, which
	 * makes later commands inert until it is set to 3 again.
	 */
   public static int drawState = 1;

  /**
   * Set after the first type-3 event is handled, so the offline-message replay in processEvent
   * runs only once per run.
   */
  static boolean contactListReceived;

    /**
     * Holds the screens from bottom to top; paint walks it from index 0 so that later entries draw
     * over earlier ones.
     */
	/**
	 * The branches for forms 22 and 29 cast the last element to a MenuScreen and read its check
	 * boxes.
	 */
   /**
    * The top of the stack is the last element. Transient screens are stacked above one base
    * screen, and non-transient pushes clear the stack first.
    */
   public static Vector screenStack = new Vector();

	private Vector deferredEvents = new Vector();
   private Vector addedCommands = new Vector();
   public int listUpdateFlags = 0;
   private String progressText;
   Image progressImage;
   private int progressFrame;

    private Screen2 progressReturnScreen;
   private int progressMax;
   public int elapsedTicks;
   public boolean progressIndeterminate;

  /**
   * Last form made by buildScreen; its context holds the mode as an Integer, which handleMessage
   * reads to tell whether the plain login form (mode 1) was showing.
   */
   private static MenuScreen currentForm;
    public static Screen2 currentScreen;
   public static MenuScreen presenceForm;
   public static MenuScreen commandMenu;
   public static MenuScreen statusForm;
	private static MenuScreen subOptionsForm;

    /* forms */
   public static MenuScreen mainForm;
   private static MenuScreen formatForm;

    public static ChatScreen welcomeScreen;

   public static CarouselScreen historyPanel;

    /* queued status updates */
    private static Vector statusQueue = new Vector();

  /**
   * Text sent once after a successful type-11 login and then set to null, so it is never sent
   * twice.
   */
   private static String pendingDetails;

    // key sequences that unlock hidden features
    private int[]           unlockSequence = new int[] { 53, 56, 53, 53, 54, 51, 51 };
   private int[] resetSequence = new int[] { 51, 54, 57, 56, 53 };

    /**
     * Counts how many leading keys of unlockSequence have been pressed in a row; resetSequenceIndex does the
     * same for resetSequence.
     */
    private int             unlockSequenceIndex;
    private int             resetSequenceIndex;
    public boolean          cheatUnlocked;
    private boolean         resetSequenceDone;

  /**
   * When true at the first contact list, notice 1119 is shown once and the flag is cleared.
   */
  private boolean fallbackUsed;
   private long lastActivity;
   private long lastLoginTime;
   private long sessionStartTime;

    /* quick access components */        
    public static Command leftCommand;
    public static Command cancelCommand;
   public static Command middleCommand;

    /**
     * Holds the key code of the last pressed key, or 0 after any release or pointer event, and is
     * the value the hidden key sequences are compared against.
     */
   public static int lastKeyCode;
   private boolean commandMode;

    /**
     * Counts the single-step scroll ticks of a key repeat. A stale form is refreshed only while
     * this is 0, so it is never refreshed in the middle of a scroll.
     */
    private int scrollTicks;

    /**
     * Number of single-step scroll ticks before run switches to fast scrolling.
     */
   private static int slowScrollTicks = 5;

  /**
   * Login mode as applied after a successful login: 0 keeps no password, 1 stores the password, 2
   * stores it and turns on auto-login. It is also saved as the fourth of the five entries per
   * stored account.
   */
	/** 0: remember nothing, 1: remember the user name, 2: remember user name and password. */
	private static int rememberLevel;
    private boolean scrolledByDrag;
   public static ConnectionWorker network;

   public static Vector memberListRooms = new Vector();

    /**
     * Holds the redraw bits that paint() took from repaintFlags for the current frame; repaintFlags
     * collects the bits for the next frame and is reset to 0 at the start of every paint.
     */
   public static int paintFlags;

   /**
    * Redraw bits are OR-ed together here by requestRedraw, so several requests made before the
    * next paint merge into one.
    */
    public static int       repaintFlags;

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
     * Splash image names. splashIndex walks this array, and every splash array below is indexed in
     * parallel with it, so their lengths must match.
     */
	/**
	 * splashFiles and splashDelays are parallel arrays with one entry per splash image, and
	 * splashVisible has the same length of two.
	 */
   private String[] splashFiles = new String[] { "plas1.png", "plas2.png" };

    /* animation details */
    private int[]   splashDelays = new int[2]; //NOTE: ms wait after each animation

    /**
     * Indexed by splashIndex, each value is used as a Graphics anchor for the logo and also
     * selects where the logo is placed.
     */
    private int[] splashAnchors = new int[] { 3, 3 };

    /**
     * Indexed by splashIndex, gives the fill colour painted behind the splash logo.
     */
   private int[] splashColors = new int[] { 0, 0 };

    /**
     * Checked by handleKey: a key 5 press counts as a click only while the current splash is
     * marked visible here.
     */
   public boolean[] splashVisible = new boolean[2];

    /**
     * Allocated at the start of the splash loop and set by handleKey when a splash is clicked.
     * sendSplashClicks reads it afterwards.
     */
   private boolean[] splashClicked;
   public int splashIndex;
   private Image splashLogo;
   private boolean logoJitter;
   private boolean pauseToggled;

	/**
	 * The only value of drawState for which processEvent does anything.
	 */
	protected static final int STATE_CHAT = 3;


   /**
    * Needs display to be set already, because numAlphaLevels is read on it. instance is assigned
    * before the worker thread starts, so the thread finds it.
    */
   public MainCanvas() {
      instance = this;
      network = new ConnectionWorker();
      // Alpha blending is on only when more than 7 levels are reported. For example, 8 levels
      // gives true and 2 gives false.
      MXit.alphaBlending = display.numAlphaLevels() > 7;
      this.setCommandListener(MXit.getInstance());
      (new Thread(this)).start();
   }

   /**
    * The first call creates the display and the canvas. Later calls re-push the current top screen
    * so its commands and display are applied again, then run showNotify to reset the key
    * counters and force a full redraw.
    */
   public static void activate() {
      if (display == null) {
         display = Display.getDisplay(MXit.getInstance());
         new MainCanvas();
      } else {
         instance.pushScreen(peekScreen());
         instance.showNotify();
      }

   }

   /**
    * The public exit passes true. When not connected, true destroys the MIDlet directly, while
    * false (handleBack) goes through finish and back to the start screens.
    */
   public final void dismiss() {
      this.handleExit(true);
   }

   private void handleBack() {
      this.handleExit(false);
   }

   /**
    * Changed settings are saved first, so they survive whichever branch follows: the network
    * handshake, finish, or notifyDestroyed.
    */
   private void handleExit(boolean exitApp) {
      if (MXit.settingsChanged) {
         MXit.saveSettings();
      }

      if (MXit.exitAnimation) {
         drawState = 4;
      }

      // While online and logged in, the exit is not completed here. Message 105 is shown over
      // mainForm, the optional exit message is sent, pending data is flushed, and the handshake is
      // sent with exitApp. The rest is left to the network worker.
      if (ConnectionWorker.connected && MXit.loggedIn) {
         showMessage(105, mainForm);
         if (!"".equals(MXit.exitMessage)) {
            // Locking the contacts vector keeps the size and elementAt pair consistent while other
            // threads may change the list. Only type-0 contacts that are online, verified and
            // active get the exit message.
            synchronized(Contact.contacts) {
               for(int index = 0; index < Contact.contacts.size(); ++index) {
                  Contact contact;
                  if ((contact = (Contact)Contact.contacts.elementAt(index)).type == 0 && contact.isOnline() && contact.isVerified() && contact.active) {
                     ConnectionWorker.sendMessage(contact, MXit.exitMessage, 1, "", 0);
                  }
               }
            }
         }

         if (MXit.hasPendingData) {
            MXit.flushPendingData();
         }

         network.sendLogout(exitApp);
      } else if (!exitApp) {
         instance.finish();
         MXit.saveState();
      } else {
         MXit.getInstance().notifyDestroyed();
      }

   }

   /**
    * The path depends on network.logoutKind, the handshake kind. At 2 (exit) the session time is recorded and the app is
    * destroyed. Otherwise the session is reset and the user is sent back to the entry screens.
    */
   public final void finish() {
      Effects.stop();
      Effects.reset();
      if (network.logoutKind == 2L) {
         // Time since sessionStartTime is added before saveSettings, so the running total is written
         // out with this shutdown.
         MXit.totalOnlineTime += System.currentTimeMillis() - instance.sessionStartTime;
         MXit.saveSettings();
         if (MXit.alertsEnabled && Alerts.current != null) {
            Alerts.current.dismiss();
         }

         drawState = 5;
         Command.dispatch(Command.shutdownCommand);
         network.requestStop();
         MXit.getInstance().notifyDestroyed();
      } else {
         // Theme and editors are rebuilt only for a registered user with a chosen theme, where
         // themeIndex is not -1.
         if (MXit.isRegistered() && MXit.themeIndex != -1) {
            Theme.reload();
            MenuScreen.resetStyles(false);
            MenuScreen.refreshAll(false);
         }

         MXit.logout();
         this.resetSession();
         MXit.saveState();
         drawState = STATE_CHAT;
         // Registered users go to the screen built by buildScreen(6, true). Everyone else lands on
         // welcomeScreen.
         if (MXit.isRegistered()) {
            buildScreen(6, true);
         } else {
            pushScreen(welcomeScreen);
         }

         network.requestStop();
      }
   }

   /**
    * Soft-key indexes 0, 1 and 2 map to text ids 297, 299 and 300. Any other index, negatives
    * included, maps to 423.
    */
   public static int getSoftKeyLabelId(int index) {
      switch(index) {
         case 0:
            return 297;
         case 1:
            return 299;
         case 2:
            return 300;
         default:
            return 423;
      }
   }

   /**
    * If the full MenuScreen initialisation throws, it is retried with false and fallbackUsed
    * records that. An exception in any later step silently ends the build, so every screen created
    * after the failing step stays null.
    */
   private void buildUi() {
      try {
         try {
            MenuScreen.initialize(true);
         } catch (Exception initError) {
            try {
               MenuScreen.initialize(false);
               this.fallbackUsed = true;
            } catch (Throwable fallbackError) {
            }
         }

         CachePage.loadStore();
         // Set before any screen below is constructed, so those screens already see this canvas as
         // Screen2.host.
         Screen2.host = this;
         (welcomeScreen = new ChatScreen(null, 200, 9, 40)).setCapacity(1000);
         welcomeScreen.addCommand(Command.replyCommand);
         welcomeScreen.addCommand(Command.chatOptionsCommand);
         (mainForm = new MenuScreen(null, "".equals(MXit.profile.title) ? MXit.getString(206) : MXit.profile.title, 2, 20)).registerOpenScreen();
         commandMenu = new MenuScreen(mainForm, 9, 1, 27);
         commandMenu.setBackCommand(Command.BACK);
         statusForm = new MenuScreen(mainForm, 145, 1, 103);
         if (MXit.carouselEnabled) {
            refreshHistory();
         }

         // Passing true builds the input view without toggling MXit.editorActive and without carrying
         // over any text.
         this.showTextBox(true);
         (presenceForm = new MenuScreen(mainForm, 207, 43)).registerOpenScreen();
         presenceForm.setBackCommand(Command.BACK);
         // Presence options get ids 1, 2 and 4, and these ids are compared with
         // MXit.presence below.
         ListEntry presenceGroup = presenceForm.addChoiceGroup(364);
         MenuScreen.addOptionToGroup(365, presenceGroup).id = 1;
         MenuScreen.addOptionToGroup(366, presenceGroup).id = 2;
         MenuScreen.addOptionToGroup(368, presenceGroup).id = 4;

         // A group entry (flags & 0xf == 14) keeps its options in a Vector payload
         for(int index = 0; index < ((presenceGroup.flags & 15) == 14 && presenceGroup.payload != null && presenceGroup.payload instanceof Vector ? ((Vector)presenceGroup.payload).size() : 0); ++index) {
            ListEntry option = null;
            if ((presenceGroup.flags & 15) == 14 && presenceGroup.payload != null && presenceGroup.payload instanceof Vector) {
               option = (ListEntry)((Vector)presenceGroup.payload).elementAt(index);
            }

            option.iconId = Contact.getPresenceIcon(0, option.id);
            if (option.id == MXit.presence) {
               presenceGroup.selectIndex(index);
            }
         }

         ListEntry toggle = presenceForm.findOrAddById(80);
         toggle.setFlag(true, 16);
         presenceForm.addButton(MXit.profile.statusLabel == null ? MXit.getString(82) : MXit.profile.statusLabel, (short)178);
         ListEntry emoticonGroup = presenceForm.addChoiceGroup(900);
         // The group's position is captured right after it is added, as the count minus one, so
         // findItemInGroup can search this group later.
         int emoticonGroupIndex = presenceForm.getItemCount() - 1;
         presenceForm.addIconOption(CachePage.getIndex(":)"), 905, 4, emoticonGroup);
         presenceForm.addIconOption(CachePage.getIndex(":("), 908, 7, emoticonGroup);
         presenceForm.addIconOption(CachePage.getIndex(":D"), 903, 2, emoticonGroup);
         presenceForm.addIconOption(CachePage.getIndex("8-)"), 907, 6, emoticonGroup);
         presenceForm.addIconOption(CachePage.getIndex("(c)"), 909, 8, emoticonGroup);
         presenceForm.addIconOption(CachePage.getIndex(":e"), 902, 1, emoticonGroup);
         presenceForm.addIconOption(CachePage.getIndex("(z)"), 904, 3, emoticonGroup);
         presenceForm.addIconOption(CachePage.getIndex(":o("), 910, 9, emoticonGroup);
         presenceForm.addIconOption(CachePage.getIndex(":}"), 906, 5, emoticonGroup);
         presenceForm.addIconOption(CachePage.getIndex(":z"), 911, 10, emoticonGroup);
         presenceForm.addIconOption(-1, 901, 0, emoticonGroup);
         ListEntry selectedEmoticon;
         if (MXit.moodEnabled) {
            selectedEmoticon = presenceForm.findItemInGroup(MXit.profile.selectedEmoticon, emoticonGroupIndex);
         } else {
            // Without mood, the fallback is the group's last element, which is the option added
            // above with index -1.
            selectedEmoticon = null;
            if ((emoticonGroup.flags & 15) == 14 && emoticonGroup.payload != null && emoticonGroup.payload instanceof Vector) {
               selectedEmoticon = (ListEntry)((Vector)emoticonGroup.payload).lastElement();
            }
         }

         if (selectedEmoticon != null) {
            emoticonGroup.selectEntry(selectedEmoticon);
         }

         // The subtitle is expanded only when mood is enabled.
         ListEntry subtitle;
         (subtitle = presenceForm.addSubtitle(133)).parent = presenceForm;
         subtitle.setChecked(MXit.moodEnabled);
         ListEntry timeoutGroup = presenceForm.addChoiceGroup(370);
         int timeoutGroupIndex = presenceForm.getItemCount() - 1;
         // Option ids are stored in seconds. For example, index 2 is 5 minutes, which becomes id
         // 300. Only the first option uses text 372, and the rest use 373.
         short[] minutes = new short[]{1, 2, 5, 10, 20};

         for(int index = 0; index < 5; ++index) {
            MenuScreen.addOptionToGroupByText(formatText(index == 0 ? 372 : 373, Integer.toString(minutes[index])), timeoutGroup).id = minutes[index] * 60;
         }

         // An extra option with id -1 follows the five timed ones.
         MenuScreen.addOptionToGroup(352, timeoutGroup).id = -1;
         presenceForm.updateMode = 1;
         ListEntry selectedTimeout;
         // The option whose id equals MXit.idleTimeout is selected. A value outside 60, 120, 300,
         // 600, 1200 and -1 leaves the group with no selection.
         if ((selectedTimeout = presenceForm.findItemInGroup(MXit.idleTimeout, timeoutGroupIndex)) != null) {
            timeoutGroup.selectEntry(selectedTimeout);
         }

         (formatForm = new MenuScreen(mainForm, 428, 68)).registerOpenScreen();
         formatForm.setBackCommand(Command.BACK);
         // Each format button carries its marker string in value.
         formatForm.addButtonById(429, (short)83).value = "*";
         formatForm.addButtonById(430, (short)83).value = "/";
         formatForm.addButtonById(431, (short)83).value = "_";
         formatForm.addButtonById(48, (short)83).value = ".+";
         formatForm.addButtonById(49, (short)83).value = ".-";
         formatForm.addButtonById(50, (short)107);
         formatForm.addButtonById(51, (short)109);
         mainForm.rebuild();
         mainForm.addCommand(Command.openChatCommand);
         mainForm.addCommand(Command.addContactCommand);
         mainForm.addCommand(Command.quitCommand);
         mainForm.addCommand(new Command(276, (short)66, new int[]{139, 182, 140, 58, 158, 194, 245, 16, 629, 132, 101}));
         mainForm.addCommand(new Command(600, (short)91));
         mainForm.addCommand(new Command(208, (short)66, new int[]{278, 174, 411, 144, 296, 173, 386, 146, 22}));
         mainForm.addCommand(new Command(210, (short)66, new int[]{141, 183, 211, 140, 142, 184, 19}));
         mainForm.addCommand(new Command(206, (short)66, new int[]{1312, 187, 4, 94, 1341, 28, 27}));
         mainForm.addCommand(new Command(213, (short)220));
         mainForm.addCommand(new Command(10, (short)1));
         // Both the normal path and the catch return without signalling failure, so callers cannot
         // tell whether the build finished.
         return;
      } catch (Exception buildError) {
         return;
      }
   }

   /**
    * When called with false, the current title text is kept, and MXit.editorActive is flipped if canvas
    * input is available. Each such call therefore swaps between the canvas-drawn input and a
    * native TextBox, and the kept text is applied to the new view at the end.
    */
   public final void showTextBox(boolean initial) {
      String text = null;
      if (!initial) {
         text = currentScreen.getText();
         if (MXit.customEditor) {
            MXit.editorActive = !MXit.editorActive;
         }
      }

      if (MXit.customEditor && MXit.editorActive) {
         ContactScreen inputScreen;
         (inputScreen = new ContactScreen(7)).registerOpenScreen();
         currentScreen = inputScreen;
      } else {
         currentScreen = new Screen2(new TextBox(null, null, 1000, MXit.getInputConstraints()), null, this, 7, 5);
      }

      // Input is limited to 320 characters when connectionMode is 1, and 1000 otherwise.
      int maxLength = network.connectionMode == 1 ? 320 : 1000;
      // The limit goes to the ContactScreen for canvas input, to a ContactScreen held in a modal
      // view's entry payload, or else to the native TextBox.
      if (MXit.editorActive) {
         ((ContactScreen)currentScreen).setMaxLength(maxLength);
      } else if (MXit.customEditor && currentScreen.isRowEditor()) {
         ListEntry entry;
         if ((entry = (ListEntry)currentScreen.data).payload != null && entry.payload instanceof ContactScreen) {
            ((ContactScreen)entry.payload).setMaxLength(maxLength);
         }
      } else {
         ((TextBox)currentScreen.displayable).setMaxSize(maxLength);
      }

      currentScreen.setText(text);
   }

   /**
    * Scans from the top and skips transient, modal and type-8 screens. For example, the stack
    * [main, transient popup] returns main. An empty stack, or one where every screen is skipped,
    * returns a fresh Screen2(-2) and never null.
    */
   public static Screen2 getVisibleScreen() {
      if (screenStack.size() > 0) {
         for(int index = screenStack.size() - 1; index >= 0; --index) {
            Screen2 screen;
            if (!Screen2.isTransient((screen = (Screen2)screenStack.elementAt(index)).type) && !screen.isRowEditor() && screen.type != 8) {
               return screen;
            }
         }
      }

      return new Screen2(-2);
   }

   /**
    * Like getVisibleScreen, but only modal screens are skipped.
    */
   public static Screen2 touchedScreen() {
      if (screenStack.size() > 0) {
         for(int index = screenStack.size() - 1; index >= 0; --index) {
            Screen2 screen;
            if (!(screen = (Screen2)screenStack.elementAt(index)).isRowEditor()) {
               return screen;
            }
         }
      }

      return new Screen2(-2);
   }

   /**
    * Returns a Screen2(-2) placeholder on an empty stack, so callers can read type or screenId
    * without a null check. isTopScreenType(-2) therefore detects an empty stack.
    */
   public static Screen2 peekScreen() {
      return !screenStack.isEmpty() ? (Screen2)screenStack.lastElement() : new Screen2(-2);
   }

   /**
    * Matches by screenId, or by the screenId of a carousel's inner panel. When the top screen is
    * transient and is not the target itself, this returns false without scanning.
    */
   public static boolean isShowing(Screen2 target) {
      if (target != null && !screenStack.isEmpty()) {
         Screen2 top = (Screen2)screenStack.lastElement();
         if (!Screen2.isTransient(top.type) || target == top) {
            for(int index = 0; index < screenStack.size(); ++index) {
               Screen2 screen;
               if ((screen = (Screen2)screenStack.elementAt(index)) instanceof CarouselScreen && ((CarouselScreen)screen).getCurrentPage().screenId == target.screenId || screen.screenId == target.screenId) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   public static boolean isTopScreenType(int screenId) {
      return peekScreen().screenId == screenId;
   }

   /**
    * Returns null for a type-5 top or for the empty-stack placeholder. Any other top is cast to
    * MenuScreen, and a carousel is unwrapped to its panel.
    */
   public static MenuScreen getCurrentForm() {
      Screen2 top;
      if ((top = peekScreen()).type != 5 && !isTopScreenType(-2)) {
         MenuScreen form;
         if ((form = (MenuScreen)top).isCarousel()) {
            return ((CarouselScreen)form).getCurrentPage();
         }

         return form;
      } else {
         return null;
      }
   }

   /**
    * Reads item 0 of mainForm and also stores it in currentChat. On an empty form, a new Contact
    * is returned and currentChat is left unchanged.
    */
   private static Contact getSelectedItem() {
      if (mainForm.getItemCount() > 0) {
         return currentChat = (Contact)mainForm.getItem(0).value;
      } else {
         return new Contact();
      }
   }

   public final void enqueue(Screen2 screen) {
      this.applyCommands(screen, false);
   }

   /**
    * In native mode, commands no longer listed are removed, all listed commands are added, and
    * addedCommands records them for the next call. In custom mode, commands are sorted by
    * priority, the command labelled with text 11 is moved to slot 1, and the rest are assigned to
    * cancel, middle, left or the overflow menu.
    */
   public final void applyCommands(Screen2 screen, boolean silent) {
      Vector commands;
      if (screen instanceof CarouselScreen) {
         commands = ((CarouselScreen)screen).getCurrentPage().commands;
      } else {
         commands = screen.commands;
      }

      int count = commands.size();
      if (!MXit.customSoftKeys) {
         for(int index = 0; index < this.addedCommands.size(); ++index) {
            Object command;
            if (commands.indexOf(command = this.addedCommands.elementAt(index)) == -1) {
               super.removeCommand((Command)command);
            }
         }
      }

      // With custom soft keys the canvas draws the commands itself, sorted by priority
      if (MXit.customSoftKeys) {
         boolean sorted;
         // A command whose priority is lower than its predecessor's moves one slot earlier. Passes
         // repeat until one makes no move. For example, priorities [2, 1] become [1, 2]. The size
         // is unchanged because each insert is paired with a remove.
         do {
            sorted = true;
            int lastPriority = 0;

            for(int index = 0; index < count; ++index) {
               Command command;
               if ((command = (Command)commands.elementAt(index)).getPriority() < lastPriority) {
                  // Inserting at index-1 shifts the original copy to index+1, which is the one
                  // removed.
                  commands.insertElementAt(command, index - 1);
                  commands.removeElementAt(index + 1);
                  sorted = false;
               }

               lastPriority = command.getPriority();
            }
         } while(!sorted);

         // A command labelled with text 11 found at index 2 or later is moved into slot 1.
         if (commands.size() > 2) {
            for(int index = 2; index < count; ++index) {
               Command command;
               if ((command = (Command)commands.elementAt(index)).getLabel().equals(MXit.getString(11))) {
                  commands.insertElementAt(command, 1);
                  commands.removeElementAt(index + 1);
               }
            }
         }
      }

      // The old labels are kept so that only a real label change triggers the redraw below.
      String oldLeftLabel = leftCommand == null ? "" : leftCommand.getLabel();
      String oldCancelLabel = cancelCommand == null ? "" : cancelCommand.getLabel();
      String oldMiddleLabel = middleCommand == null ? "" : middleCommand.getLabel();
      boolean leftChanged = false;
      boolean cancelChanged = false;
      boolean middleChanged = false;
      cancelCommand = null;
      middleCommand = null;
      leftCommand = null;
      Command okCommand = null;
      // With a middle soft key and more than two commands, the middle command defaults to element
      // 1. The first type-4 command found from index 1 onward takes its place.
      if (MXit.middleSoftKey && count > 2) {
         okCommand = (Command)commands.elementAt(1);

         for(int index = 1; index < commands.size(); ++index) {
            Command command;
            if ((command = (Command)commands.elementAt(index)).getCommandType() == 4) {
               okCommand = command;
               break;
            }
         }
      }

      for(int index = 0; index < count; ++index) {
         if (MXit.customSoftKeys) {
            Command command;
            int commandType = (command = (Command)commands.elementAt(index)).getCommandType();
            // Element 0 becomes cancel when there are several commands, or when the only command
            // has type 2, 3 or 7. A lone command of another type becomes left instead.
            if (index == 0 && (count > 1 || count == 1 && (commandType == 2 || commandType == 3 || commandType == 7))) {
               cancelCommand = command;
               cancelChanged = !oldCancelLabel.equals(cancelCommand.getLabel());
               continue;
            }

            if (MXit.middleSoftKey && command == okCommand) {
               middleCommand = okCommand;
               middleChanged = !oldMiddleLabel.equals(middleCommand.getLabel());
               continue;
            }

            if (leftCommand == null) {
               leftCommand = command;
               leftChanged = !oldLeftLabel.equals(leftCommand.getLabel());
               continue;
            }

            // More than one left command: collect them in the command menu
            if (leftCommand.action != 23 && leftCommand.action != 14) {
               commandMenu.clearItems();
               commandMenu.addCommandItem(leftCommand.getLabel(), leftCommand);
               leftCommand = screen.screenId == 20 ? Command.screenMenuCommand : Command.menuCommand;
               leftChanged = !oldLeftLabel.equals(leftCommand.getLabel());
            }

            commandMenu.addCommandItem(command.getLabel(), command);
         } else {
            super.addCommand((Command)commands.elementAt(index));
         }
      }

      // Only the soft-key area (flag 2) is redrawn, and only when a label really changed and the
      // call is not silent.
      if (MXit.customSoftKeys && !silent && (leftChanged || cancelChanged || middleChanged)) {
         requestRedraw(2);
      }

      if (!MXit.customSoftKeys) {
         this.addedCommands.removeAllElements();

         for(int index = 0; index < count; ++index) {
            this.addedCommands.addElement(commands.elementAt(index));
         }
      }

   }

   /**
    * Returns true only when the canvas was already current. Otherwise it is made current and false
    * is returned, and the platform's showNotify then requests the full redraw.
    */
   public static boolean ensureCurrent(Canvas canvas) {
      if (display.getCurrent() != canvas) {
         display.setCurrent(canvas);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Resets lastKeyCode and the busy gate, so the redraw requested at the end is not dropped.
    */
   public final void pushScreen(Screen2 screen) {
      lastKeyCode = 0;
      this.loading = false;
      if (screen != null) {
         if (screen instanceof MenuScreen) {
            MenuScreen menu;
            if ((menu = (MenuScreen)screen) == mainForm) {
               // The first contact is selected automatically only when that option is on and
               // currentChat is a level-0 contact that is not valid.
               if (MXit.selectFirstContact && currentChat.id == 0 && !currentChat.isValid()) {
                  mainForm.setSelectedIndex(0);
                  currentChat = getSelectedItem();
               }

               this.listUpdateFlags = 4;
            } else if (!screenStack.isEmpty()) {
               // touch is skipped only when a modal screen is pushed over another modal (screenId
               // 76 excepted) and the menu reports no need to refresh.
               boolean modalOverModal = peekScreen().isRowEditor() && screen.isRowEditor() && screen.screenId != 76;
               if (!modalOverModal || menu.needsRefresh()) {
                  menu.touch();
               }
            } else {
               menu.touch();
            }

            // A full redraw (27) is the default. It drops to 32 when a transient screen is stacked
            // without replacing another transient screen.
            int redrawFlags = 27;
            if (Screen2.isTransient(menu.type)) {
               boolean removed = false;
               if (screenStack.size() > 0) {
                  Screen2 top;
                  // Transient screens on top are popped first unless the new one is an inline
                  // item. The new screen is then added only if it is not already on the stack.
                  while(!screenStack.isEmpty() && Screen2.isTransient((top = (Screen2)screenStack.lastElement()).type) && !menu.isInlineItem()) {
                     screenStack.removeElement(top);
                     removed = true;
                  }
               }

               if (!screenStack.contains(menu)) {
                  screenStack.addElement(menu);
               }

               if (!removed) {
                  redrawFlags = 32;
               }
            } else if (menu instanceof ContactScreen) {
               screenStack.removeAllElements();
               if (MXit.carouselEnabled && menu.parent.isChat()) {
                  historyPanel.addPage((MenuScreen)menu.parent, -1, true);
                  screenStack.addElement(historyPanel);
               } else {
                  screenStack.addElement(menu.parent);
               }

               screenStack.addElement(menu);
            } else {
               // Any other screen becomes the only base screen. A chat with a contact goes through
               // the history carousel when that is enabled.
               screenStack.removeAllElements();
               if (MXit.carouselEnabled && menu instanceof ChatScreen && ((ChatScreen)menu).contact != null) {
                  historyPanel.addPage(menu, -1, true);
                  screenStack.addElement(historyPanel);
               } else {
                  screenStack.addElement(menu);
               }

               MenuScreen currentMenu;
               if ((currentMenu = getCurrentForm()) instanceof ChatScreen) {
                  ChatScreen chat = (ChatScreen)currentMenu;
                  Contact contact = chat.contact;
                  // Opening an inactive chat shows text 447 and sends a status query if the
                  // contact's group is active. Otherwise it shows the contact's last message, if
                  // there is one.
                  if (chat.isChat() && !contact.active) {
                     if (contact.isGroupChat()) {
                        chat.showText(MXit.getString(447), 0);
                        ConnectionWorker.sendEncrypted(contact, "", 2);
                     } else if (contact.lastMessage != null) {
                        chat.showText(contact.lastMessage, 0);
                     }
                  }
               }
            }

            // Commands are applied silently here, because the redraw after ensureCurrent already
            // covers the soft keys.
            this.updateCommands(true, false);
            this.applyCommands(menu, true);
            menu.relayout();
            if (ensureCurrent(this)) {
               requestRedraw(redrawFlags);
            }
         } else {
            // A non-menu screen is a native lcdui Screen. It becomes the only stack entry and is
            // shown directly.
            Screen target = (Screen)screen.displayable;
            screenStack.removeAllElements();
            screenStack.addElement(screen);
            display.setCurrent(target);
         }
      }

   }

   /**
    * Thin wrappers that pass fixed flags to requestRedraw: 8, 27, 1 and 2.
    */
   public static void requestFullRedraw() {
      requestRedraw(8);
   }

   public static void requestRedrawAll() {
      requestRedraw(27);
   }

   public static void requestRedrawHeader() {
      requestRedraw(1);
   }

   public static void requestRedrawBody() {
      requestRedraw(2);
   }

   /**
    * While busy, flags without bit 4 are dropped, so 2 is ignored and 6 passes. If the top screen
    * is transient and neither bit 16 nor bit 32 is pending, or its style is opaque, the request
    * widens to 27. Flags still accumulate when the canvas is not current, and repaint is called
    * only when it is.
    */
   public static void requestRedraw(int flags) {
      // While busy, only requests carrying bit 4 get through
      if (!instance.loading || (flags & 4) == 4) {
         repaintFlags |= flags;
         if (Screen2.isTransient(peekScreen().type) && ((repaintFlags & 48) == 0 || Theme.getStyle(peekScreen().type, 2).opaque)) {
            repaintFlags = 27;
         }

         Displayable current;
         if ((current = display.getCurrent()) == instance) {
            instance.repaint();
         }
      }

   }

   public final void hideNotify() {
      this.hidden = true;
   }

   /**
    * Called by the platform when the canvas is shown. It resets scrollTicks and lastKeyCode, refreshes
    * activity when logged in, marks the network active, and requests a full redraw.
    */
   public final void showNotify() {
      this.scrollTicks = 0;
      lastKeyCode = 0;
      if (MXit.loggedIn) {
         touch();
      }

      network.markActive();
      this.hidden = false;
      requestRedraw(27);
   }

   /**
    * Rebuilds the theme, editors, root menu and cached pages, then refreshes every stacked screen.
    * An exception anywhere in that sequence is swallowed, so resizePending is still cleared and the full
    * redraw still follows.
    */
   public final void rebuildLayout() {
      try {
         Theme.reload();
         MenuScreen.resetStyles(false);
         MenuScreen.resetStyles(true);
         MenuScreen.rebuildMainList();
         MenuScreen.refreshAll(false);
         refreshCachedPages();

         for(int index = 0; index < screenStack.size(); ++index) {
            ((Screen2)screenStack.elementAt(index)).relayout();
         }
      } catch (Exception resetError) {
      }

      this.resizePending = false;
      this.stop();
      requestRedraw(27);
   }

/*
 * Implements the application's full-screen MIDP canvas: it paints one of two splash or loading
 * views or the stack of application screens, and it turns raw key and pointer events into actions
 * on the topmost screen. Most state is static and shared with the rest of the program:
 * screenStack, drawState, the current chat, the soft-key commands and the pending redraw bits in
 * repaintFlags. Input handlers read peekScreen(), forward the event, then call refreshMenuState()
 * and updateCommands() so the current chat and the soft-key labels follow the new selection. The
 * handlers then request a redraw, and paint() consumes it. Pointer gestures are collected across
 * pointerPressed, pointerDragged and pointerReleased in pointerHistory. The two small queue
 * helpers guard eventQueue with synchronized blocks.
 */
/**
 * Receives every paint and input callback from the platform, and each input callback swallows its
 * own exceptions so that one faulty screen cannot stop later events from arriving.
 */

    public final void paint(Graphics g)
    {
    	// A frame with no pending redraw bits is treated as if bits 27 were requested, so at least
    	// the top screen is painted.
    	if (repaintFlags == 0)
    		repaintFlags=27;
    	paintFlags = repaintFlags;
    	repaintFlags = 0;
        // Refreshes the cached size on every paint, so the resize check further down compares it
        // with the previous frame.
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        try
        {
            if (!loading)
            {

                switch (drawState)
                {
                    case 1:
                        int imageX = 0;
                        int imageY = 0;
                        // The anchor decides the placement: 3 (HCENTER|VCENTER) centres the logo,
                        // 36 (BOTTOM|LEFT) pins it to the bottom-left corner, and any other value
                        // leaves it at the origin.
                        int anchor = splashAnchors[splashIndex];
                        if (anchor == 3)
                        {
                            imageX = canvasWidth >> 1;
                            imageY = MainCanvas.canvasHeight >> 1;
                        }
                        else if (anchor == 36)
                        {
                            imageY = MainCanvas.canvasHeight - 1;
                        }
                        g.setColor(splashColors[splashIndex]);
                        g.fillRect(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
                        if (splashLogo != null)
                        {
                            if (logoJitter)
                            {
                                Random random = new Random();

                                // Random.nextInt() can be negative, so each offset lies between -5
                                // and 5 and the logo jitters around its resting point.
                                imageX += random.nextInt() % 6;
                                imageY += random.nextInt() % 6;
                            }
                            g.drawImage(splashLogo, imageX, imageY,
                                            splashAnchors[splashIndex]);
                            if (pauseToggled)
                            {
                                g.setColor(0);
                                String pauseLabel = MXit.getString(121);

                                // The label is drawn first in black at (0,0) and then again one
                                // pixel right and down in a second colour, so the black copy shows
                                // as a shadow.
                                g.drawString(pauseLabel, 0, 0, 20);
                                g.setColor(16776960);
                                g.drawString(pauseLabel, 1, 1, 20);
                            }
                        }
                        break;
                    case STATE_CHAT:
                        MainCanvas.painting = true;
                        // With input waiting to be flushed on a type-20 top screen, the buffered
                        // input is cleared and the commands are rebuilt before anything is drawn.
                        if (listUpdateFlags != 0
                                        && MainCanvas.isTopScreenType(20))
                        {
                            refreshView();
                            updateCommands(true, true);
                        }
                        Screen2 top = MainCanvas.peekScreen();

                        // Painting goes ahead when the canvas is already marked dirty, is hidden,
                        // shows a type-5 screen or still has the recorded size; any other case is
                        // a resize, which is handled in the else branch.
                        if ((resizePending || !isShown() || MainCanvas.peekScreen().type == 5)
                                        || (MainCanvas.lastWidth == canvasWidth && MainCanvas.lastHeight == MainCanvas.canvasHeight))
                        {
                            // Nothing is drawn when the top screen is not a MenuScreen, or when
                            // overlay skipping is on and the top screen reports that it needs no
                            // repaint.
                            if (MXit.skipUnneededPaint && MainCanvas.drawState != 1 && !top.needsRepaint()
                                    || !(top instanceof MenuScreen))
                            {
                                break;
                            }
                            for (int index = 0; index < MainCanvas.screenStack.size(); index++)
                            {
                                // When paintFlags has all bits of 27 set, every MenuScreen in the
                                // stack is repainted from the bottom up; otherwise only the
                                // topmost entry is. For example, paintFlags 16 gives 16 & 27 = 16,
                                // so only the last index paints.
                                if (((MainCanvas.paintFlags & 27) == 27
                                        || index >= MainCanvas.screenStack.size() - 1)
                                        && (MainCanvas.screenStack.elementAt(index) instanceof MenuScreen))
                                {
                                    MenuScreen menuscreen = (MenuScreen) MainCanvas.screenStack.elementAt(index);

                                    // Before a non-full-screen overlay is painted, the screens
                                    // under it are washed with translucent stripes: alpha 0x50
                                    // combined with the RGB of bodyStyle colour 0. paintFlags then
                                    // becomes 27, so every later screen in the loop also paints.
                                    if (((paintFlags == 32
                                                    || paintFlags != 16) && !menuscreen.isFullScreen()) && Screen2.isTransient(menuscreen.type))
                                    {
                                        MenuScreen
                                                        .fillTranslucent(g,
                                                                        ((0x50000000) + (MenuScreen.bodyStyle
                                                                                        .color(0) & 0xffffff)),
                                                                        0, 0, MainCanvas.canvasWidth,
                                                                        MainCanvas.canvasHeight);
                                        MainCanvas.paintFlags = 27;
                                    }
                                    if (MainCanvas.paintFlags == 32)
                                    {
                                        MainCanvas.paintFlags = 27;
                                    }
                                    // The clip is reset before each panel because a panel painted
                                    // earlier may have narrowed it.
                                    g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
                                    menuscreen.paintPanel(g, menuscreen.originX, menuscreen.originY);
                                }
                            }
                        }
                        else
                        {
                            // On a resize the new size is stored first, so the next paint passes
                            // the size check, and the frame returns without drawing after marking
                            // the canvas dirty and notifying MXit.
                            MainCanvas.lastWidth = canvasWidth;
                            MainCanvas.lastHeight = MainCanvas.canvasHeight;
                            showMessage(616, top);
                            resizePending = true;
                            MXit.onCanvasResized();
                            return;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // While progressIndeterminate, progress has no known end: elapsedTicks advances 100 per frame and
                // wraps at progressMax + 100, so the bar sweeps repeatedly.
                if (MainCanvas.this.progressIndeterminate) {
                    MainCanvas.this.elapsedTicks += 100;
                    MainCanvas.this.elapsedTicks %= (MainCanvas.this.progressMax + 100);
                }

                g.setColor(Theme.color(26));
                g.fillRect(0, 0, canvasWidth, canvasHeight);

                // Active progress shows the status followed by "...". Otherwise it shows a capped
                // percentage; for example, elapsedTicks 300 and progressMax 400 give 300*100/400 =
                // 75%.
                String text = MainCanvas.this.progressText == null ? "" : 
                        new StringBuffer().append(MainCanvas.this.progressText)
                            .append(MainCanvas.this.progressIndeterminate ? "..." : " " + 
                                    Math.min(100, MainCanvas.this.elapsedTicks * 100 / MainCanvas.this.progressMax) + "%").toString();
                
                g.setFont(Font.getFont(0));
                // Layout calculations
                int totalMargin = MainCanvas.canvasWidth / 10;
                // The content area is nine tenths of the width, with a margin half as wide as totalMargin on
                // each side. For a width of 240: totalMargin = 24, contentWidth = 216, paddingX = 12 and centerX = 120.
                int contentWidth = (MainCanvas.canvasWidth - totalMargin);
                int fontHeight = MenuScreen.getFontDescent(g.getFont());
                int padding = MXit.percentOf(MainCanvas.canvasHeight, 30);
                // The block height is four padding units plus 1.5 font heights without an image,
                // or three padding units plus the image height and one font height with one;
                // paddingY then centres that block vertically.
                int totalContentHeight = (MainCanvas.this.progressImage == null) 
                    ? padding * 4 + (fontHeight * 3 >> 1) 
                    : padding * 3 + MainCanvas.this.progressImage.getHeight() + fontHeight;
                
                int paddingX = MainCanvas.canvasWidth - contentWidth >> 1;
                int paddingY = MainCanvas.canvasHeight - totalContentHeight >> 1;
                int centerX = paddingX + (contentWidth >> 1);
                int y = paddingY + padding;
                
                if (MainCanvas.this.progressImage == null) {
                    // y is moved down only long enough to draw the bar and is then restored, so
                    // the status text is drawn above the bar. With a width of 240, barX = 36 and
                    // the bar is 240 - 72 = 168 pixels wide.
                    y += padding + fontHeight;
                    int barX = paddingX + totalMargin;
                    drawProgressBar(g, barX, y, MainCanvas.canvasWidth - (barX << 1), fontHeight >> 1,
                                    MainCanvas.this.elapsedTicks, MainCanvas.this.progressMax);
                    y -= padding + fontHeight;
                } else {
                    // the image is a strip of five animation frames
                    int frameWidth = MainCanvas.this.progressImage.getWidth() / 5;
                    // Only one frame of the strip is visible: the clip covers a single frame
                    // centred in the content area, and the image is shifted left by frameWidth *
                    // progressFrame to bring the chosen frame under it.
                    int frameX = paddingX + (contentWidth - frameWidth >> 1);
                    g.setClip(frameX, y, frameWidth, MainCanvas.this.progressImage.getHeight());
                    g.drawImage(MainCanvas.this.progressImage, frameX - frameWidth * MainCanvas.this.progressFrame, y,
                                    20);
                    // Steps to the next of the five frames on every paint, wrapping from 4 back to
                    // 0.
                    MainCanvas.this.progressFrame++;
                    MainCanvas.this.progressFrame %= 5;
                    y += padding + MainCanvas.this.progressImage.getHeight();
                    // The full-canvas clip is restored so the text below is not cut to the frame
                    // rectangle.
                    g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
                }

                // Moves y up by the font's top offset so the text's visible top, not its line box,
                // sits at the computed position.
                y -= MenuScreen.getFontTopOffset(g.getFont());

                g.setColor(16777215);
                if (g.getFont().stringWidth(text) > MainCanvas.canvasWidth - totalMargin) {
                    // String wrapping for long text
                    String textToDraw = new StringBuffer().append(text).append(" ").toString();
                    String line = "";
                    int textWidth = 0;
                    int segmentStart = 0;
                    for (int i = 0; i < textToDraw.length(); i++) {
                        if (textToDraw.charAt(i) == ' ') {
                            // Measures the segment from the previous space up to this one; every
                            // segment after the first starts with that space, so the spacing
                            // between words is kept.
                            int width = g.getFont().charsWidth(textToDraw.toCharArray(), segmentStart, i - segmentStart);
                            if (textWidth + width < MainCanvas.canvasWidth - totalMargin) {
                                textWidth += width;
                                line = new StringBuffer().append(line).append(textToDraw.substring(segmentStart, i))
                                                .toString();
                            } else {
                                // When the segment would overflow the line, the line built so far
                                // is drawn centred (anchor 17, HCENTER|TOP) and the segment starts
                                // the next line.
                                g.drawString(line, centerX, y, 17);
                                y += g.getFont().getHeight();
                                line = textToDraw.substring(segmentStart, i);
                                textWidth = width;
                            }
                            segmentStart = i;
                        }
                    }
                    // Draws the last line, which is still pending when the loop ends.
                    g.drawString(line, centerX, y, 17);
                } else {
                    // Draw single line if text fits
                    g.drawString(text, centerX, y, 17);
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
            int action = super.getGameAction(keycode);
            // Only when the platform gives no action are the keys mapped: 8 to DOWN, 2 to UP, 6 to
            // RIGHT, 4 to LEFT, and 5 or code -5 to FIRE; any other key keeps the 0.
            if (action == 0)
            {
                switch (keycode)
                {
                    case Canvas.KEY_NUM8:
                        return Canvas.DOWN;
                    case Canvas.KEY_NUM2:
                        return Canvas.UP;
                    case Canvas.KEY_NUM6:
                        return Canvas.RIGHT;
                    case Canvas.KEY_NUM4:
                        return Canvas.LEFT;
                    default:
                        if (keycode == -5 || keycode == Canvas.KEY_NUM5)
                        {
                            return Canvas.FIRE;
                        }
                }
            }
            return action;
        }
        catch (IllegalArgumentException illegalargumentexception)
        {
            return 0;
        }
    }

    /**
     * Called on every key press, pointer press and pointer release while the main screens are
     * active. It records the time of the activity and resets the connection retry delay. A pending
     * idleAway flag is cleared and sent as status code 1.
     */
    private void touch()
    {
        lastActivity = System.currentTimeMillis();
        ConnectionWorker.httpPollDelay = 7000;
        if (idleAway)
        {
            idleAway = false;
            setPresence(1);
        }
    }

    /**
     * Sends the status code along with presenceForm text 364, then stores the code as the presence
     * state and requests a redraw with bit 1. Only code 2 can flash the backlight, and only when
     * that option is set.
     */
    public static void setPresence(int statusCode)
    {
        network.sendStatus(statusCode, presenceForm.getFieldText(364));
        if (statusCode == 2 && MXit.flashBacklightOnAlert)
        {
            MainCanvas.display.flashBacklight(0);
        }
        MXit.presence = statusCode;
        MainCanvas.requestRedraw(1);
    }

    private static void sendNotice()
    {
        network.sendNotice(presenceForm.getValueUnder(80));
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
            scrollTicks = 0;
            lastKeyCode = 0;
            if (drawState == STATE_CHAT && !loading)
            {
                touch();
                if (peekScreen() instanceof MenuScreen)
                {
                    MenuScreen form = (MenuScreen) peekScreen();
                    SoftKeyBar bar = form.getSoftKeyBar();
                    // A release inside the soft-key bar is not passed on as a tap, because the
                    // matching press already acted on it in pointerPressed.
                    if ((!MXit.customSoftKeys || y < bar.top || y >= bar.top + bar.height) && !scrolledByDrag)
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
            scrollTicks = 0;
            lastKeyCode = 0;
        }
        catch (Exception exception)
        {
        }
    }

    public final void pointerPressed(int x, int y)
    {
        try
        {
            if (drawState == STATE_CHAT && !loading)
            {
                touch();
                Screen2 screen;
                if ((screen = touchedScreen()) instanceof MenuScreen)
                {
                    MenuScreen form = (MenuScreen) screen;
                    SoftKeyBar bar = form.getSoftKeyBar();
                    // A press inside the soft-key bar acts at once; any other press starts a new
                    // gesture by recording its y and clearing the old samples.
                    if (MXit.customSoftKeys && y >= bar.top && y < bar.top + bar.height)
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
            scrollTicks = 0;
            lastKeyCode = 0;
        }
        catch (Exception exception)
        {
        }
    }

    // Maps device specific soft keys to 1000 (left) and 1001 (right), 0 for other keys
    public static int getSoftKeyId(int keycode) {
        String keyName = "";
        try
        {
            // The key name is read first so that, with the DOWN-name option set, a key named
            // "DOWN" returns 0 even if its code also matches a soft-key code below. If the lookup
            // throws, keyName stays "" and the name search further down returns 0.
            keyName = MainCanvas.instance.getKeyName(keycode);
            if (MXit.ignoreDownKeyName && "DOWN".equals(keyName))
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
            int pos = keyName.indexOf("SOFT");

            if (pos == -1)
            {
                return 0;
            }
            else if (keyName.indexOf("1", pos) != -1)
            {
                return 1000;
            }
            else if (keyName.indexOf("2", pos) != -1)
            {
                return 1001;
            }
            else if (keyName.indexOf("4", pos) != -1)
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
            if (lastKeyCode != keycode)
            {
                scrollTicks = 0;
                lastKeyCode = keycode;
            }
            touch();
            Screen2 screen;

            // Hidden sequences are not tracked while a ContactScreen, or a screen owned by one, is
            // on top, so keys typed there do not count toward them.
            if (!((screen = peekScreen()) instanceof ContactScreen) && (screen.parent == null || !(screen.parent instanceof ContactScreen))) {
                if (!cheatUnlocked) {
                    // A wrong key sets the count back to 0 without checking whether it starts the
                    // sequence again. Once the flag is set, the array is no longer indexed, so the
                    // index never passes its length.
                    if (unlockSequence[unlockSequenceIndex] == lastKeyCode) {
                        unlockSequenceIndex++;
                    } else {
                        unlockSequenceIndex = 0;
                    }
                    if (unlockSequenceIndex >= unlockSequence.length) {
                        cheatUnlocked = true;
                        if (MainCanvas.isTopScreenType(41)) {
                            MenuScreen.reload(41);
                        }
                    }
                }

                if (!resetSequenceDone) {
                    if (resetSequence[resetSequenceIndex] == lastKeyCode) {
                        resetSequenceIndex++;
                    } else {
                        resetSequenceIndex = 0;
                    }
                    // Completing the second sequence clears the stored login name, password and
                    // login state and saves the settings; resetSequenceDone then stays true, so this
                    // happens at most once.
                    if (resetSequenceIndex >= resetSequence.length) {
                        resetSequenceDone = true;
                        MXit.lastLoginName = "";
                        MXit.setLoginState(0, false);
                        MXit.setPassword("");
                        MXit.setStoredPassword("");
                        MXit.setAutoLogin(false);
                        MXit.setLogin("");
                        MXit.saveSettings();
                    }
                }
            }

            // During loading, keys are dropped everywhere except on the splash view.
            if (loading && drawState != 1) {
                scrollTicks = 0;
                lastKeyCode = 0;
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
                            if ((gameAction = getGameAction(key)) != 0) {
                                key = gameAction;
                            }
                        } catch (Exception e) {
                        }
                        if (!handleKey(key)) {
                            keyHeld = true;
                        }
                    }
                    break;

                case STATE_CHAT:
                    boolean needsRedraw = true;
                    boolean selectionMoved = false;
                    if (screen instanceof MenuScreen) {
                        MenuScreen menuScreen = (MenuScreen) screen;
                        // The screen held in currentScreen receives every key directly, bypassing
                        // soft keys and shortcuts.
                        if (menuScreen == MainCanvas.currentScreen) {

                            menuScreen.keyAction(keycode, getGameAction(keycode));
                        } else {

                            int softKeyId = getSoftKeyId(keycode);
                            // While logged in, a ContactScreen receives every key except the left
                            // soft key.
                            if ((softKeyId == 0 || softKeyId == 1001) && MXit.loggedIn && menuScreen instanceof ContactScreen) {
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
                                        case Canvas.KEY_POUND:
                                            MXit.toggleHashOption();
                                            if (screen.screenId == 105) {
                                                MenuScreen.reload(173);
                                            }
                                            break;
                                        case Canvas.KEY_STAR:
                                            if (MXit.starShortcutAllowed) {
                                                MXit.setAutoLogin(!MXit.rememberPassword);
                                            }
                                        default:
                                            commandMode = false;
                                            break;

                                        case Canvas.KEY_NUM0:
                                            // Cycles the display mode through 0, 1 and 2.
                                            MXit.avatarMode = ++MXit.avatarMode % 3;
                                            markPending(4);
                                            break;

                                        case Canvas.KEY_NUM1:
                                            MXit.hideOffline = !MXit.hideOffline;
                                            if (screen.screenId == 29) {

                                                MainCanvas.mainForm.execute(Command.RELOAD);
                                            }
                                            // A current chat with id 0 is replaced by the default
                                            // contact after the offline filter changes.
                                            if (MainCanvas.currentChat.id == 0) {
                                                MainCanvas.currentChat = MainCanvas.getSelectedItem();
                                            }

                                            MXit.saveSettings();
                                            markPending(4);
                                            break;

                                        case Canvas.KEY_NUM2:
                                            pushScreen(MainCanvas.presenceForm);
                                            break;

                                        case Canvas.KEY_NUM3:
                                            if (MXit.loggedIn) {
                                                showTextBox(false);
                                                if (MainCanvas.isTopScreenType(23)) {
                                                    MenuScreen.reload(174);
                                                }
                                            }
                                            break;

                                        case Canvas.KEY_NUM4:
                                            if (MXit.backShortcutAllowed) {
                                                goBack();
                                            }
                                            break;

                                        case Canvas.KEY_NUM6:
                                            MXit.showClock = !MXit.showClock;

                                            MainCanvas.updateClock();
                                            if (MainCanvas.isTopScreenType(23)) {
                                                MenuScreen.reload(174);
                                            }
                                            break;

                                        case Canvas.KEY_NUM7:
                                            MenuScreen.reload(132);
                                            break;

                                        case Canvas.KEY_NUM8:
                                            if (MXit.eightShortcutAllowed && screen.screenId != 48) {
                                                screen.execute(Command.QUICK_ACTION);
                                            }
                                            break;

                                        case Canvas.KEY_NUM9:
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
                                        MXit.saveSettings();
                                        MainCanvas.requestRedraw(27);
                                        return;
                                    }
                                }
                                if (MXit.customSoftKeys && getSoftKeyId(keycode) == 1000) {
                                    needsRedraw = true;
                                    menuScreen.execute(leftCommand);

                                } else if (MXit.customSoftKeys && getSoftKeyId(keycode) == 1001) {
                                    // The right soft key runs the cancel command and requests no
                                    // redraw afterwards.
                                    needsRedraw = false;
                                    menuScreen.execute(cancelCommand);


                                } else if (keycode == Canvas.KEY_NUM3 || keycode == Canvas.KEY_NUM9) {
                                    menuScreen.keyAction(keycode, 0);
                                    selectionMoved = true;

                                } else if (keycode == Canvas.KEY_NUM4 && MainCanvas.historyPanel == menuScreen) {
                                    needsRedraw = menuScreen.keyAction(keycode, Canvas.LEFT);

                                } else if (keycode == Canvas.KEY_NUM6 && MainCanvas.historyPanel == menuScreen) {
                                    needsRedraw = menuScreen.keyAction(keycode, Canvas.RIGHT);

                                } else if (keycode == Canvas.KEY_NUM1 || keycode == Canvas.KEY_NUM7) {
                                    boolean cycled;
                                    // Keys 1 and 7 jump backward or forward. With the main list
                                    // showing, they move to the next entry of kind 14; with a
                                    // type-80 screen on top, they move to the next page with
                                    // unread content. Otherwise the key is consumed without a
                                    // redraw.
                                    if (MXit.quickSwitchLevel <= 0 || !isShowing(MainCanvas.mainForm)) {
                                        if (MXit.quickSwitchLevel <= 0 || !MainCanvas.isTopScreenType(80)) {
                                            cycled = menuScreen instanceof ContactScreen && menuScreen.keyAction(keycode, 0);
                                        } else {
                                            // move to the previous or next page that has unread content
                                            CarouselScreen carousel = MainCanvas.historyPanel;
                                            int step = keycode == Canvas.KEY_NUM1 ? -1 : 1;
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
                                                    carousel.layoutCurrentPage();
                                                    carousel.updatePosition();
                                                    break;
                                                }
                                            } while (page != carousel.current);
                                            cycled = true;
                                        }
                                    } else {
                                        // move the selection until an entry of kind 14 or the start is reached
                                        int start = MainCanvas.mainForm.getSelectedIndex();
                                        // The loop also stops when the focus returns to where it
                                        // started, so a list with no kind-14 entry cannot loop
                                        // forever.
                                        do {
                                            MainCanvas.mainForm.keyAction(0, keycode == Canvas.KEY_NUM1 ? Canvas.UP : Canvas.DOWN);
                                        } while (MainCanvas.mainForm.getSelectedItem().altIconId != 14
                                                        && MainCanvas.mainForm.getSelectedIndex() != start);
                                        cycled = true;
                                    }
                                    needsRedraw = cycled;
                                    selectionMoved = cycled;
                                } else if (keycode == Canvas.KEY_POUND && MXit.hashShortcutsEnabled) {
                                    // '#' only arms command mode; the next key press picks the
                                    // shortcut.
                                    commandMode = true;
                                    return;

                                } else if (Math.abs(keycode) == 8 && screen == MainCanvas.commandMenu && screen.parent != null) {
                                    // The options menu is a popup, which getVisibleScreen skips: it
                                    // goes back as its Back command does.
                                    menuScreen.execute(Command.BACK);
                                    return;
                                } else if (Math.abs(keycode) == 8 && MainCanvas.getCurrentForm().canGoBack()) {
                                    processEvent(Command.BACK);
                                    return;
                                } else {
                                    int gameAction;
                                    switch (gameAction = getGameAction(keycode)) {
                                        case Canvas.UP:
                                        case Canvas.DOWN:
                                            menuScreen.keyAction(keycode, gameAction);
                                            selectionMoved = true;
                                            break;

                                        // LEFT and RIGHT repaint only if the screen reports that
                                        // it used the key, while UP and DOWN always repaint and
                                        // refresh the commands.
                                        case Canvas.LEFT:
                                        case Canvas.RIGHT:
                                            needsRedraw = menuScreen.keyAction(keycode, gameAction);
                                            selectionMoved = needsRedraw;
                                            break;

                                        case Canvas.FIRE:
                                            if (MXit.middleSoftKey
                                                            && (MainCanvas.middleCommand != null || MainCanvas.leftCommand != null)) {

                                                // With extended commands, FIRE runs the help command
                                                // if there is one, else the left command; without
                                                // them it selects the focused item.
                                                menuScreen.execute((MainCanvas.middleCommand != null)
                                                                ? MainCanvas.middleCommand
                                                                : MainCanvas.leftCommand);
                                            } else {
                                                menuScreen.select();
                                            }
                                            needsRedraw = false;
                                            break;

                                        default:
                                            needsRedraw = false;
                                            menuScreen.keyAction(keycode, gameAction);
                                            break;
                                    }
                                }
                                MainCanvas.refreshMenuState();
                                if (selectionMoved) {
                                    updateCommands(false, true);
                                }
                                if (needsRedraw) {
                                    // Overlay screens request redraw bit 16 and other screens bit
                                    // 8; paint uses these bits to decide how much of the stack to
                                    // draw.
                                    MainCanvas.requestRedraw((Screen2.isTransient(MainCanvas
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
            ListEntry entry = mainForm.getSelectedItem();

            if (entry != null)
            {
                Contact contact = (Contact) entry.value;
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
        pushScreen((carousel.pages.size() == 0) ? MainCanvas.mainForm : historyPanel);
    }

    public final void updateCommands(boolean silent, boolean apply)
    {
        Screen2 screen = peekScreen();
        if (screen instanceof MenuScreen)
        {
            MenuScreen menuscreen = (MenuScreen) screen;
            ListEntry listentry = menuscreen.getSelectedItem();

            // Only the screens listed here get their commands rebuilt; any other screen id returns
            // early, so applyCommands is not called for it.
            switch (menuscreen.screenId) {
                case 20:
                    // Slot 0 offers INVITE when the current chat is offline or is a group not yet
                    // joined, and CHAT otherwise.
                    mainForm.commands.setElementAt((Contact.isOffline(MainCanvas.currentChat.presence) || (MainCanvas.currentChat.isGroup() && !MainCanvas.currentChat.isJoined()) ? Command.INVITE
                                    : Command.CHAT), 0);
                    if (MXit.middleSoftKey) {
                        // With extended commands, slot 1 offers COLLAPSE for an expandable entry
                        // that has flag 16 and EXPAND for one without it; otherwise it offers a
                        // group command for group chats, or OPTIONS.
                        mainForm.commands.setElementAt((listentry != null && listentry.isLink()) ? ((listentry.hasFlags(16) ? Command.COLLAPSE
                                        : Command.EXPAND))
                                        : ((MainCanvas.currentChat.isGroup())
                                                        ? (new Command(19, 4, 2, (short) 13))
                                                        : Command.OPTIONS), 1);
                    }
                    break;

                case 25:
                    MenuScreen.refreshGatewayList();
                    break;

                case 42:
                    GroupEntry groupentry = (GroupEntry) listentry.value;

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
                    if (listentry.value instanceof CachePage) {
                        menuscreen.removeCommand(Command.DELETE);
                    }
                    break;

                case 102:
                    // EXTRA is removed first and added back only while profile slot 1 is set, so
                    // it cannot be listed twice.
                    menuscreen.removeCommand(Command.EXTRA);
                    if (MXit.eightShortcutAllowed && MXit.offerAddExtra) {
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
                applyCommands(menuscreen, silent);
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
                MXit.saveSettings();
            }
            scrollTicks = 0;
            lastKeyCode = 0;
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
		// The prompt was answered: the next queued contact may be prompted.
		contactPromptShown = false;
	}

/*
 * Runs the main canvas and the background loop behind it. The run method loops until drawState
 * reaches 5. It first plays the splash and load sequence, then shows queued contact events, runs
 * periodic jobs on tick counters and polls the network worker. Static fields hold the current
 * screen, the current chat, the shared forms and the singleton instance, so the chat helpers can
 * build command menus, send coloured text and push the resulting screens. showProgress swaps the
 * canvas in and sets loading. stop acts only while loading is set, so the two calls must
 * stay paired.
 */
/**
 * Implements Runnable so one thread can drive splash timing, periodic jobs and network polling
 * through run, while the key and progress methods change the fields that loop reads.
 */

    /**
     * Opens the compose screen for currentChat. A group with no members shows error 1035 over the
     * calling screen and returns without opening anything.
     */
    private void openForm(Screen2 commandScreen) {        
        
        if (currentChat.isGroup() && Contact.getGroupMembers(currentChat.group).size() == 0) {
            showMessageByIdQuiet(1035, commandScreen);
            return;
        }
        
		boolean hasSendFile   = currentScreen.commands.contains(Command.SEND_FILE);
		boolean menuStale = currentChat.isMenuStale();
        
		// The first two clauses together reduce to the stale flag alone. The commands are
		// therefore rebuilt whenever the chat's menu is stale or the emoticon command is missing.
		if ((menuStale && !hasSendFile) || (menuStale && hasSendFile) || 
			!currentScreen.commands.contains(Command.EMOTICONS)) {
			
			currentScreen.clearCommands();
			
			// With the custom editor active and the compact menu off, the first command is SEND
			// for empty text and EDIT once text exists.
			if (MXit.customEditor && MXit.editorActive) {
				if (MXit.compactMenu) {
					currentScreen.addCommand(Command.SEND);
				} else {
					currentScreen.addCommand(currentScreen.getText() == null ? Command.SEND : Command.EDIT);
				}
			} else {
				currentScreen.addCommand(Command.SEND);
			}
			
			currentScreen.addCommand(Command.BACK);
			currentScreen.addCommand(Command.EMOTICONS);
			currentScreen.addCommand(Command.HISTORY);
			currentScreen.addCommand(Command.DETAILS);
			
			if (MXit.customEditor && MXit.editorActive) {
                
                if(!MXit.keyRepeat || MXit.colorEnabled) {
                    currentScreen.addCommand(Command.FORMATTING);
                }
			}
			
			if (currentChat.canReceiveFiles()) {
				currentScreen.addCommand(Command.SEND_FILE);
			}
			
			// When text exists and the compact menu is off, SEND is added again, so it also
			// appears after the other commands.
			if (MXit.customEditor && MXit.editorActive && currentScreen.getText() != null) {
				if (!MXit.compactMenu) {
					currentScreen.addCommand(Command.SEND);
				}
			}
			
			instance.applyCommands(currentScreen, false);
		}
        
        // sendInputText later reads this data back as the Contact to send to, so it has to be set
        // before the screen is pushed.
        currentScreen.data =  currentChat;
        
        if (currentChat.isGroup()) {
            
            if (MXit.customEditor && MXit.editorActive) { 
                ListEntry entry;
                ((ContactScreen)currentScreen).setConstraints(true, MXit.editorActive ? ((ContactScreen)currentScreen).getConstraints()
                        : MXit.customEditor && currentScreen.isRowEditor() && (entry = (ListEntry)currentScreen.data).payload != null && entry.payload instanceof ContactScreen
                        ? ((ContactScreen)entry.payload).getConstraints() : ((TextBox)currentScreen.displayable).getConstraints(), 0);
            }
            
            // A transient calling screen is skipped: Back then returns to that screen's own back
            // screen.
            currentScreen.setBackScreen(Screen2.isTransient(commandScreen.type) ? commandScreen.parent : commandScreen);            

        } else {            
            currentScreen.setBackScreen(currentChat.getChat());
        }
        
        currentScreen.setTitle(currentChat.name);        
        pushScreen(currentScreen);
    }

    /**
     * Prepares the message for currentChat, adds it to the chat screen and shows that screen. Any
     * exception rolls back the contact and shows notice 1120 over the chat screen.
     */
    private void showDecryptedMessage(Callback msg, String sharedKey) {
		
		ChatScreen chat = currentChat.getChat();
		
		try {
			
			msg.decrypt(currentChat, sharedKey);
			
			chat.addMessage(currentChat, msg, 2, Callback.render(msg, true, false, false));

			pushScreen(chat);
						
		} catch (Exception e) {
			currentChat.forgetKey();    
			showMessageById(1120, chat, false);
		}
    }
	
    private synchronized void pollLock() {}

    /**
     * Sends the text of the input screen to the current contact or group.
     */
    private void sendInputText(int code, String sharedKey) {        
        // Builds the outgoing text, records the message locally and sends it. Groups go out in one
        // network call; a single contact is sent after its chat screen is shown. The input text is
        // cleared afterwards.
        String      messageText   = null;
        
        final Contact recipient = (Contact)currentScreen.data;
        int lastInsertIndex = 0;
        
		// A colour of -1 on the chat screen means none is set, so the default colour is used
		// instead.
		int color = currentChat.getChat().textColor;
		
		if (color == -1) {
			color = MXit.defaultColor;
		}
		
		if (color != -1 && recipient.usesColor() && currentScreen.getText() != null) {
			StringBuffer coloredText = new StringBuffer(currentScreen.getText());
			
			if (coloredText.length() > 0) {
				// prefix the colour code and insert it again after each marker sequence
				String colorPrefix = MXit.colorCode(color);

				// The colour code goes at the front. chars keeps the original text without that
				// prefix, and offset tracks the matching insert position inside coloredText.
				coloredText.insert(0, colorPrefix);
				char[] chars = new char[coloredText.length() - colorPrefix.length()];
				coloredText.getChars(colorPrefix.length(), coloredText.length(), chars, 0);
				int offset = colorPrefix.length();
				
				for (int i = 0; i < chars.length; i++) {
					// A '#' counts only when at least six characters follow it and they parse as
					// hex. Otherwise parseInt throws, the catch below ignores it, and the '#'
					// stays as plain text.
					if (chars[i] == '#' && (i+6 < chars.length)) {
						try {
							Integer.parseInt(new String(chars, i+1, 6), 16);
							String mark = "??????";
							while (!mark.equals(new String(chars, i++ + 1, 6))) {}
							
							if ((i += mark.length()) == chars.length) {
								break;
							}
							// Re-inserts the colour code after each marker. offset grows by the
							// inserted length, so later positions in coloredText stay aligned with
							// chars.
							offset += i - lastInsertIndex;
							lastInsertIndex = i;
							coloredText.insert(offset, colorPrefix);
							offset += colorPrefix.length();
							
						} catch (Exception re) {							
						}
					}
				}
			}
			
			messageText = coloredText.toString();
		} else {
			messageText = currentScreen.getText();			
		}
			
        // The parsed flags, plus 0x200, become the message flags. Bit 0x800000 of the parsed value
        // also decides the notice shown at the end.
        int messageMode = MessageFlags.parse(messageText, code);
        final Callback msg    = new Callback(recipient, messageText);
		
		msg.flags = messageMode | 0x200;
        
		if (recipient.isGroup()) {
			Vector members = Contact.getGroupMembers(recipient.group); 
        
			// For a group, the main form is shown and the text goes to the network once for all
			// members. After that, each member's chat screen records the message.
			pushScreen(mainForm);
			
			network.sendMessage(recipient, members, messageText, 1, sharedKey, msg.flags);
			
			String senderText = msg.text;
			
			for (int i = 0; i < members.size(); i++) {                        
			
				// One message object is reused for every member. Its text and recipient are reset
				// before each append, and bit 0x10 is cleared before each append.
				msg.text = senderText;
				msg.flags &= ~0x10;
				
				Contact contact = (Contact)members.elementAt(i);
				msg.contact = contact;			
				contact.getChat().appendMessage(contact, msg, 1);
			}
				
			markPending(2);
		} else {
			ChatScreen chat = recipient.getChat();            

			chat.setTitle(recipient.name);
			
			// Clears bit 0x10 before the message is shown locally. Only the flags sent to the
			// network by the group path still carry it.
			msg.flags &= ~0x10;
			chat.appendMessage(recipient, msg, 1);		
			pushScreen(chat);		
			
			ConnectionWorker.sendMessage(recipient, messageText, 1, sharedKey, messageMode);
		}
		
		currentScreen.setText("");
        
        if ((messageMode & 0x800000) != 0) {
            showMessageTextQuiet(MXit.getString(444), null);
        }
    }
        
    /**
     * Reads the shared key from field 361 and rebuilds bits 0x200000 and 0x400000 of the contact flags.
     * Both bits are cleared first, so the result depends only on fields 363 and 360.
     */
    private static String readSharedKey(Contact contact, Command cmd) {
        
        String sharedKey = cmd.source.getFieldText(361);
        
		contact.flags = contact.flags & ~(Contact.FLAG_KEY_KEPT | Contact.FLAG_SKIP_KEY);
		
        if (cmd.source.getFieldText(363) == "true") {
            contact.sharedKey = sharedKey;
			contact.flags = contact.flags | Contact.FLAG_KEY_KEPT;
        }
        if (cmd.source.getFieldText(360) == "true") {
			contact.flags = contact.flags | Contact.FLAG_SKIP_KEY;                
        }
        return sharedKey;
    }
    
    /**
     * Field 273 holds the chosen group. If it equals string 230, an empty group is returned
     * instead.
     */
    private static String getChosenGroup(Screen2 screen) {    
        String statusText = screen.getFieldText(273);
        
        if (statusText.equals(MXit.getString(230))) {
            statusText = "";
        }
        
        return statusText;
    }
    
    /**
     * Maps the alert level, field 296, to a category: string 416 gives 0, 417 gives 1 and 418
     * gives 2. Any other value also gives 0.
     */
    private static int getChosenCategory(Screen2 screen) {    
        String mood = screen.getFieldText(296);
        
        if (mood.equals(MXit.getString(416))) {
            return 0;
        }
        
        if (mood.equals(MXit.getString(417))) {
            return 1;
        }
        
        if (mood.equals(MXit.getString(418))) {
            return 2;
        }
        
        return 0;
    }
    
    /**
     * Accepts a non-empty name that differs from string 230 and matches no existing contact. Every
     * rejection shows its own message and returns false.
     */
    private static boolean validateName(String name) {
        if (!"".equals(name)) {
            
            if (MXit.getString(230).equals(name)) {
                showMessageTextQuiet(MXit.getString(1133), null);
                return false;
            }
            
            if (Contact.findByName(name) == null) {
                return true;
            }
            
            showMessageTextQuiet(MXit.getString(1027), null);
            return false;
        }

        
        showMessageTextQuiet(formatText(1128, Integer.toString(1)), null);
    
        return false;
    }

    
    /**
     * A null contact means a new group. Blank names, after trimming, count as missing, and a new
     * group without a name only shows notice 605.
     */
    private void sendStatusUpdate(Contact contact, Screen2 commandScreen) {
        boolean isNewGroup = (contact == null);
        String groupName = ((MenuScreen)commandScreen).getFieldText(602);
        
        if (groupName != null && "".equals(groupName.trim())) {
            groupName = null;
        }
        
        // if creating a new group and the group name is blank, display message and do nothing...
        if (isNewGroup && (groupName == null || "".equals(groupName))) {
            showMessageById(605, null, false);
            return;
        }
        
        Vector group = new Vector();
    
        // Scans the items that come after item 604. An entry is added to the group, and registered
        // with the network worker, when its low four flag bits equal 3 and it is checked.
        for (int i = ((MenuScreen)commandScreen).indexOf(604)+1, itemCount=((MenuScreen)commandScreen).items.size(); i < itemCount; i++) {
            ListEntry entry = ((MenuScreen)commandScreen).getItem(i);
    
            if ((entry.flags & 0xf) == 3 && entry.isChecked()) {
                Contact candidate = Contact.find(entry.getValue());
                group.addElement(candidate);
                network.addMember((Contact)group.lastElement());
            }
        }
        
    
        String groupStatus = getChosenGroup(getVisibleScreen());
        
        // A new group is always sent. An existing group is updated only when at least one member
        // is checked.
        if (isNewGroup) { // new group...
            network.updateGroup(isNewGroup, groupName, group, groupStatus);
            
        } else if (!group.isEmpty()) { // existing group update...
            network.updateGroup(isNewGroup, contact.address, group, groupStatus);
        }
        

        pushScreen(isNewGroup ? mainForm : currentChat.getChat());
    }            
     
    
    /**
     * Sets the group name for the supplied group
     * 
     * @param contact
     *            the group to rename
     * @param group
     *            the group that represents the members of <code>contact</code>
     * @param groupName
     *            the new groupname
     */
    private static void setGroupName(Contact contact, Vector group, String groupName) {
        
		for (int i = 0; i < group.size(); i++) {
            ((Contact)group.elementAt(i)).group = groupName;
        }
		contact.group = groupName;
		contact.name = groupName;		
		
		// Saves the settings after the rename, so the new name is stored for the group and for
		// each member.
		MXit.saveSettings();
    }    

    
    /**
     * Returns the outgoing recipients for this thread. 
     */
    public static Contact[] collectRecipients(ContactData contactData) {
        // Stores the encoded thread ids on contactData. For a group it also returns the
        // recipients; for a single contact it returns null.
        Vector group = null;
        
        if (contactData.recipient.isGroup()) {
            group = Contact.getGroupMembers(contactData.recipient.group);
        }
        
        char[][]   lines = null;
        
        if (group != null) {
            lines = new char[group.size()][];
    
            for (int i = 0; i < group.size(); i++) {
                lines[i] = ((Contact)group.elementAt(i)).getChat().buildLine(108, contactData.fileName, 0, contactData.getContent(), -1);
            }
            
            // The broadcast contact is added after the thread ids are encoded, so it has none. For
            // example, 3 members plus broadcast give 4 recipients but only 3 thread ids.
            if (contactData.broadcast) {
                group.addElement(Contact.getSystemContact(Contact.FLAG_BROADCAST));
            }
            
            Contact[] recipients = new Contact[group.size()];
            group.copyInto(recipients);
    
            contactData.lines = lines;
            return recipients;
        }

        lines = new char[1][];
        // A non-group thread is encoded through the proxy when one is set, and through the contact
        // otherwise.
        lines[0] = (contactData.sender != null ? contactData.sender : contactData.recipient).getChat().buildLine(108, contactData.fileName, 0, contactData.getContent(), -1);
    
        contactData.lines = lines;
        return null;
    }

   
    /**
     * Reloads the theme while a progress message is shown.
     */
    private static void showPanel(MenuScreen form) {
        // Shows progress while the theme and fonts are reset. Failures in resetting fonts or
        // applying the theme are swallowed, so stop always runs and the progress display
        // ends.
        instance.showMessage(127, form);

        Theme.reload();
        MenuScreen.resetFonts(false);
        
        try {
            MenuScreen.resetFonts(true);
            MenuScreen.applyTheme(false);
        } catch (Exception e) {}

        instance.stop();
    }
        
    /**
     * When the history carousel exists, each panel's carousel link and CLOSE command are brought
     * in line with the setting; CLOSE is added only for a non-persistent carousel. Otherwise a new
     * carousel is built. Both paths end in a relayout.
     */
    public static void refreshHistory() {
		if (MainCanvas.historyPanel != null) {
			
			CarouselScreen carousel = MainCanvas.historyPanel;
			
			for (int i = 0; i < carousel.pages.size(); i++) {		
				MenuScreen panel = (MenuScreen)carousel.pages.elementAt(i);
				
				if (MXit.carouselEnabled) {
					panel.carousel = carousel;
					
					if (!carousel.persistent) {
						panel.addCommand(Command.CLOSE);						
					}
				} else {
					panel.carousel = null;
					panel.removeCommand(Command.CLOSE);
				}
				
				panel.invalidate(true);
				
				panel.relayout();
			}
		} else {
			MainCanvas.historyPanel  = new CarouselScreen(mainForm, 129, 80);
			MainCanvas.historyPanel.init();
		}
		
		MainCanvas.historyPanel.relayout();
    }           
    
    private void executeCommand(Command cmd) {
        // Command 106 inserts a colour code. Every other command inserts its payload string.
        String markup = (cmd.action == 106 ? MXit.colorCode(cmd.entry.color) : (String)cmd.entry.value);

		int caret = currentScreen.getCursor();
		int len = currentScreen.getLength();
		
		// A caret at 0 or below is treated as the end of the text.
		if (caret <= 0) {
			caret = len;
		}

        if (len > 0) {
            char[] buffer = new char[len];
			
			if (MXit.customEditor && MXit.editorActive) {
			   String content = ((ContactScreen)currentScreen).getText();
			   buffer = content.toCharArray();
			} else {
				currentScreen.getChars(buffer);
			}			
            
            // The markers ".+" and ".-" go in at the caret as they are. Any other markup is placed
            // around the word at the caret.
            if (markup.equals(".+") || markup.equals(".-")) {
                currentScreen.insert(markup, caret);
               
            } else {
                
                // Walks back from the caret to the nearest whitespace and inserts the markup after
                // it, or at 0 if none is found. For "hi there" with the caret at 8, the scan
                // reaches the space at 2 and inserts at 3.
                int i = caret == buffer.length ? caret : caret == 0 ? caret : caret-1;
                
                for (; i>=0; i--) {
                    if (i < buffer.length && (buffer[i] == ' ' || buffer[i] == '\t' || buffer[i] == '\r' || buffer[i] == '\n')) {
                        currentScreen.insert(markup, ++i);
                        break;
                    }
                    
                    if (i == 0) {
                        currentScreen.insert(markup, i);
                        break;
                    }
                }
                
                // Continuing that example with markup "*": scanFrom is 8, the new text "hi *there" has
                // length 9, and no whitespace occurs from 8 onward. The markup is therefore
                // appended at 9, giving "hi *there*".
                int scanFrom = caret + (markup.length() - 1);
                
                buffer = new char[len = currentScreen.getLength()];
			
				if (MXit.customEditor && MXit.editorActive) { 
				   String content = ((ContactScreen)currentScreen).getText();
				   buffer = content.toCharArray();
				} else {	
					currentScreen.getChars(buffer);
				}
                
                if (markup.startsWith("#")) {
                    markup = "#??????";
                }
                
                for (i = scanFrom; i <= buffer.length; i++) {
                    if (i == buffer.length) {
                        currentScreen.insert(markup, i);
                        break;
                    }
                    if (buffer[i] == ' ' || buffer[i] == '\t' || buffer[i] == '\r' || buffer[i] == '\n') {
                        currentScreen.insert(markup, i);
                        break;
                    }
                }
            }
            
        } else {
        
            // Empty text gets the markers alone. A '#' markup gets a fixed closing sequence, and
            // any other markup is doubled, so "*" becomes "**".
            if (markup.equals(".+") || markup.equals(".-")) {
                currentScreen.setText(markup);

            } else {

                if (markup.startsWith("#")) {
                	currentScreen.setText(markup + "#??????");
                } else {
                    currentScreen.setText(markup + markup);
                }
            }
        }
        
        pushScreen(currentScreen);
    }        

    /**
     * Shows a progress message and returns to the given screen when it is hidden.
     */
    public final synchronized void showProgress(String text, Screen2 returnTo) {
        lastKeyCode = 0;
        progressReturnScreen = returnTo;
        progressText = text;
        progressMax = 2000;
        elapsedTicks = 0;
        progressIndeterminate = true;
        
        if (!loading) {
            ensureCurrent(this);
            loading = true;
        }
    }

    public final synchronized void showMessage(int code, Screen2 returnTo) {
        showProgress(MXit.getString(code), returnTo);
    }

    /**
     * Returns to the saved screen, or to mainForm when none was saved. Does nothing unless a
     * progress display is open.
     */
    public final synchronized void stop() {
        if (loading) {
            loading = false;
            pushScreen(progressReturnScreen == null ? mainForm : progressReturnScreen);
        }
    }

    /**
     * Non-positive values are ignored. A valid maximum restarts the tick count and clears progressIndeterminate.
     */
    public final void setDelay(int max) {
        if (max > 0) {
            progressMax = max;
            elapsedTicks = 0;
            progressIndeterminate = false;
        }
    }

    public final void addProgress(int ticks) {
        elapsedTicks += ticks;
    }

    /**
     * Draws an outline, then fills the interior in proportion to value over max. A value above
     * max, or a max of 0, fills the whole width. For example, width 101 leaves an interior of 100,
     * and value 25 of max 100 fills 25.
     */
    public static void drawProgressBar(Graphics graphics, int x, int y, int width, int height, long value, long max) {
        graphics.setColor(6950157);
        graphics.drawRect(x, y, width, height);
        
        x++;
        y++;
        width--;
        height--;
        
        long filled = width;
        
        if (value <= max && max != 0L) {
            // The product uses long arithmetic, so filled * value does not overflow int. Math.min
            // caps the result at the interior width.
            filled = Math.min(filled, filled * value / max);
        }
        
        MenuScreen.fillGradient(graphics, x, y, (int) filled, height, 8260874, 2228992, false, true);
        
        int restX = (int) (x + filled);
        int restWidth;
        
        // The unfilled part gets a border and a one-pixel inset only when it is wider than 1
        // pixel.
        if ((restWidth = (int) (width - filled)) > 1) {
            MenuScreen.drawBorder(graphics, restX, y, restWidth, height, 8421504, 6950157);
            restX++;
            y++;
            restWidth--;
            height--;
        }
        
        MenuScreen.fillGradient(graphics, restX, y, restWidth, height, 9408399, 12566463, false, true);
    }
    
	/**
	 * Returns true when the key is consumed. Key 5 on a visible splash marks that splash as
	 * clicked, and '#' toggles the pause that holds the splash wait loop.
	 */
	private boolean handleKey(int code) {
		boolean consumed = true;
		
        if (splashVisible[splashIndex] && code == Canvas.KEY_NUM5) {
            splashClicked[splashIndex] = true;
        } else if (code == Canvas.KEY_POUND) {
            pauseToggled = !pauseToggled;
			requestRedraw(8);
        } else {
			consumed = false;
		}
		
		return consumed;
	}

    /**
     * Sets the splash image and its timing
     * 
     * @param image
     *            the image
     */
    public final void setSplashImage(Image image, int delay, int anchor, int color) {
        if (image != null) {
            splashLogo = image;
            splashDelays[splashIndex] = delay;
            splashAnchors[splashIndex]  = anchor;
            splashColors[splashIndex]  = color;
        }
    }
    
    /**
     * For each clicked splash, sends the splashInfo element that sits just before that splash's
     * file name.
     */
    private void sendSplashClicks() {
        for (int i = 0; i < splashFiles.length; i++) {
            if (splashClicked[i]) {
                
                network.sendNotice((String)MXit.splashInfo.elementAt(MXit.splashInfo.indexOf(splashFiles[i]) - 1));
                
            }
        }
    }

        
    /**
     * fromFirstSplash is 1 only when the sequence starts on the first splash. Only then does the login or
     * registration routing at the end run.
     */
    private void runLoadSequence() {
		int fromFirstSplash = splashIndex == 0 ? 1 : 0;
		boolean autoLogin = false;
		
		boolean resetNeeded = false;
		
		byte[] versionRecord = MXit.loadRecord("p");
		
		// A missing "p" record, or one that differs from the current version string, forces a
		// reset of counters and defaults.
		resetNeeded = versionRecord == null || !(new String(versionRecord).equals(MXit.getVersion()));

        /* override */
        if (splashIndex == 0 && resetNeeded) {
            // Wakes the worker and repaints every 500 ms until other code moves drawState off 2.
            // If it becomes 5, the load sequence returns at once.
            drawState = 2;
            MXit.wakeWorker();
            
            while (drawState == 2) {
                
                instance.repaint();
                MXit.sleep(500);
            }
            if (drawState == 5) {
            	return;
            }           
        }

		splashClicked = new boolean[splashFiles.length];        
		

		try {
            if (!MXit.loggedIn && !MXit.startHidden) {
                MXit.initDisplay();
                MenuScreen.initStyles();
                MenuScreen.resetFonts(false);
                MenuScreen.loadImages();
            }
            
            
            // Each pass shows one splash and waits for it, then advances splashIndex. The loop
            // breaks after the last file.
            do {                
                keyHeld = false;
                long clickBlinkEnd = 0;

                
                if (splashIndex == 0) {
                                        
                    if (resetNeeded) {
                    
                        MXit.messageCounter = 0;
                        MXit.retryCounter = 0;
                        MXit.resetDefaults();
                        MXit.saveSettings();

                    }
                    
                    if (MXit.rememberLogin && !MXit.newInstall) {
                        autoLogin = false;
                    }
                    
                    MXit.newInstall = false;
                    MXit.saveState();
                    MXit.loadState();
                    
                    // The first splash comes from the theme resources and always waits 1500 ms.
                    Splash.show((byte[])Theme.resources.get(splashFiles[splashIndex]));
                                        
					splashDelays[splashIndex] = 1500;
                } else {
                    int index = MXit.splashInfo.indexOf(splashFiles[splashIndex]);
					
                    if (index != -1) {
                        // The element at index - 1 + file count holds a failure count. The splash
                        // is loaded only while that count is below 3, and each load failure adds
                        // one and saves the state, so a splash that fails three times is skipped.
                        int failCountIndex = index - 1 + splashFiles.length;                        
                        
						int count = 0;
						
						if ((count = MXit.parseInt((String)MXit.splashInfo.elementAt(failCountIndex), 3)) < 3) {
                        
							try {
                        		Splash.show(MXit.loadRecord(new StringBuffer().append(splashFiles[splashIndex]).append(MXit.fileSuffix).append(MXit.platform.name).toString()));
							} catch (Throwable t) {
								MXit.splashInfo.setElementAt(Integer.toString(count+1), failCountIndex);
								MXit.saveState();
							}
                        }
                        
                    }
                }
                
                
                
                if (splashLogo != null) {
                    requestRedraw(8);
                    
                    serviceRepaints();
                    long splashEnd = System.currentTimeMillis() + splashDelays[splashIndex];
                    
                    if (splashIndex == 0) { 
                        lastWidth  = canvasWidth;
                        lastHeight = canvasHeight;
                    }
                    

                    // The wait loop runs while paused, or until the offset elapses unless a key is
                    // held. It sleeps in 50 ms steps and redraws a clicked splash on each step.
                    while (pauseToggled || (keyHeld == false && splashEnd > System.currentTimeMillis())) {
                        Thread.sleep(50);
                        
                        if (splashClicked[splashIndex]) {
                            if (clickBlinkEnd == 0) {
                                clickBlinkEnd = System.currentTimeMillis() + 300;
                                logoJitter = true;
                            } else {
                                if (clickBlinkEnd > System.currentTimeMillis()) {
                                    logoJitter = false;
                                }
                            }
                            
                            requestRedraw(8);
                        }
                    }
                }
                
                
                
                if (splashIndex+1 >= splashFiles.length || ++splashIndex <= 0) {
                    break;
                }
                
            } while (true);
            
        } catch (Throwable e) {
        }
        
		// Releases the theme resources once every splash has been shown.
		Theme.resources = null;
        
		// Moving drawState to 3 stops run from calling this sequence again.
		drawState = STATE_CHAT;
        
		if (fromFirstSplash != 0) {
			if (MXit.hasAccount()) {
				if (!MXit.isSessionValid()) {
                    MXit.restoreSession();
				}
            
                if (MXit.canAutoLogin() && MXit.rememberPassword && MXit.rememberUser && (MXit.newInstall || MXit.isSessionValid())) {
                    autoLogin = true;
                } else {
                    autoLogin = false;
                }

                // rememberLevel becomes 2 if the password is saved, 1 if only the user name is
                // saved, and 0 otherwise.
                rememberLevel = MXit.rememberPassword ? 2 : MXit.rememberUser ? 1 : 0;
			}
            
            buildUi();

			// On a first start, the registration fields are cleared unless option 3 is set.
			if (MXit.isFirstStart() && !isOptionSet(3)) {
                MXit.regName = "";
                MXit.regNick = "";
                MXit.regEmail = "";            
                MXit.regPassword = "";            
                MXit.regBirthDate = "";
                MXit.regCountry = "";
                MXit.regLanguage = "";
                MXit.regGender = ""; 
			}
			
            // Routing order: auto-login when allowed, then screen 6 when an update is needed (the
            // theme is re-applied first if a theme is set), and otherwise the query screen.
            if (autoLogin && MXit.hasAccount()) {
                checkSkinAndStart();
            } else if (MXit.isRegistered()) {
                if (MXit.themeIndex != -1) {
                    Theme.reload();
                    MenuScreen.resetFonts(false);
                    MenuScreen.applyTheme(false);
                }
                
                buildScreen(6, true);
                
            } else {
                buildUi();
                pushScreen(welcomeScreen);
            }
            
        } else if (!MXit.startHidden) {
            pushScreen(mainForm);
        }
		
		// Screens 160 pixels high or less get 24-pixel rows, and those 416 or higher get 48.
		// Heights in between keep the current row height.
		if (canvasHeight > 0) {
			if (canvasHeight <= 160) {
				MenuScreen.rowHeight = 24;
            } else if (canvasHeight >= 416) {
				MenuScreen.rowHeight = 48;
			}
		}
        sendSplashClicks();
        refreshCachedPages();
    }
    
    /**
     * Statuses are stored with a "status=" prefix. run posts at most one per 25-tick pass, in the
     * order they were queued.
     */
    public static void queueStatus(String statusText) {
        synchronized(statusQueue) {
            statusQueue.addElement("status=" + statusText);
        }
    }
    
    public final void run() {
        
        int tickCount = 0;
        
        if (MXit.fullScreen) {
            setFullScreenMode(true);
        }
        
        ensureCurrent(this);
        
        // Waits until the canvas is shown before reading its width and height.
        while (instance.isShown() == false) { MXit.sleep(10); }
        
        instance.serviceRepaints();
		
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        
        
		while (drawState != 5) {

			// While not logged in, starts a fresh connection whenever the worker is not in state 1
			// and can connect.
			if (ConnectionWorker.enabled && hidden == false && MXit.loggedIn == false) {
                if (network.state != 1 && network.canConnect()) {
                    network.reset();
                    network.state = 1;
                    network.connect();
                }
            }
			
			// While progress is shown, the loop redraws and processes events every 200 ms instead
			// of doing normal work.
			if (loading)  {
                if (instance.isShown()) {
                    requestRedraw(4);
                }
				
				MXit.sleep(200);
				tickCount++;
                MXit.processEvents();
                      
            } else if (drawState == 1) {
                runLoadSequence();
				
			} else {                
				
				try {
					Screen2 topForm = getCurrentForm();
						
					if (scrollTicks == 0 && topForm.stale) {
						topForm.refresh();
					}
					
					synchronized (eventQueue) {
						// Shows the first queued contact once 20 has elapsed or the form is idle,
						// and never while closing. An update gets a plain notice; anything else
						// gets an accept/reject prompt; both set contactPromptShown.
						if (eventQueue.isEmpty() == false && (hasElapsed(20) || topForm.isIdle()) && !contactPromptShown) {
							Contact contact = (Contact)eventQueue.firstElement();
							if (contact.isNotice()) {
								
								String alertText = new StringBuffer().append(MXit.replace(MXit.getString(610), "$N", contact.inviter)).append(contact.name).toString();
								
								contactPromptShown = true;
								showChatDialog(getCurrentForm(), alertText, false, false, null, Command.OK, 4);
							} else {
								Vector cmds = new Vector();
								cmds.addElement(Command.ACCEPT);
								cmds.addElement(Command.REJECT);								
								cmds.addElement(new Command(23, 3, 3, (short)0));
								
								contactPromptShown = true;
								
								String inviteMessage = MXit.getString(1009) + contact + (contact.inviteText != null && !contact.inviteText.equals("") ? "\n" + MXit.colorCode(Theme.color(4)) + contact + ": " + contact.inviteText : "");
								showChatDialogList(getCurrentForm(), inviteMessage, false, false, null, cmds, 4);
							}
							
						}						
					}
					
					
					// Runs every 25 ticks. Each normal tick sleeps 40 ms, so this is roughly once
					// a second plus processing time.
					if (tickCount % 25 == 0) {

						if (tickCount % 500 == 0) {
							if (MXit.online && Contact.isModified()) {
								markPending(2);
							}
						}

						// The idle timeout is in seconds, so it is multiplied by 1000 to compare
						// with milliseconds. idleAway ensures the timeout is handled only once.
						if (MXit.loggedIn && MXit.idleTimeout != -1 && !idleAway && MXit.presence == 1 && ((System.currentTimeMillis() - lastActivity) > (MXit.idleTimeout*1000))) {
                            idleAway = true;
                            setPresence(2);
                        }
					
						if (MXit.online) {
							MXit.processEvents();
						}
						
						synchronized(statusQueue) {
							if (statusQueue != null && statusQueue.size() > 0) {
								String status = (String)statusQueue.firstElement();
								statusQueue.removeElementAt(0);

								// Posts only when both credentials are non-empty. An HTTP 401
								// response shows message 1143.
								if (MXit.twitterUser.length() > 0 && MXit.twitterPassword.length() > 0) {
									Object[] result = network.httpPost("https://twitter.com/statuses/update.xml", 
												status, MXit.twitterUser, MXit.twitterPassword);
									
									if (401 == Integer.parseInt((String)result[2])) {
										displayMessage(MXit.getString(1143), null, false, null, true, 2);
									}
								}
							}
						}
						if (Recorder.active != null) {
							Recorder recorder = Recorder.active;
							if (recorder.startTime != -1) {
								long time = (System.currentTimeMillis() - recorder.startTime) / 1000;

								// The elapsed seconds are padded to four digits and split in two.
								// For example, 42 seconds gives "0042", shown as "00:42/00:60".
								// Recording stops at 60 seconds.
								String current = MXit.padLeft(Long.toString(time), 4, '0');
								recorder.label.setText(current.substring(0, 2) + ":" + current.substring(2, 4) + "/00:" + Long.toString(60l));


								if (time >= 60) {
									recorder.stop(true);
								}
								
								requestRedraw(27);
							}
						}
						
						// outboxPending ensures the worker is woken once per batch, not on every
						// pass.
						if (!MXit.outbox.isEmpty() && !MXit.outboxPending) {
							MXit.outboxPending = true;
							MXit.wakeWorker();
						}
                    }

                    
					// While a key repeats, the first slowScrollTicks ticks scroll one step each,
					// and later ticks scroll fast. Releasing the key resets the counter to 0.
					if (MXit.keyRepeat && lastKeyCode != 0 && MXit.autoRepeat) {
						if (scrollTicks < slowScrollTicks) {
							scrollTicks++;
							topForm.scroll(lastKeyCode);
						} else {
							topForm.scrollFast(lastKeyCode);
						}                    
					} else {
						scrollTicks = 0;
					}
                    
                    
                    // The clock updates every 250 ticks, and the keep-alive below runs every 1500
                    // ticks while online.
                    if (tickCount % 250 == 0) {
                        updateClock();
                    }
                    
                    
                    if (MXit.keepAlive && MXit.online && tickCount % 1500 == 0) {
                        sendKeepAlive();
                        requestRedraw(2);
                    }
                    
                    Thread.sleep(40);
					tickCount++;
					
				} catch (Throwable e) {
				}
			}

            
			// Checked on every loop pass, but tickCount only advances in the progress and normal
			// branches. The network polls and the contact sync request run when it is a multiple
			// of 25.
			if (tickCount % 25 == 0) {
                
                if (ConnectionWorker.enabled) {
                    ConnectionWorker.tickAll();
                    TransferQueue.poll();
                }
                
                if (MXit.syncContacts && MXit.loggedIn && !MXit.syncPending && (!MXit.pendingAdds.isEmpty() || !MXit.pendingRemovals.isEmpty())) {
                    MXit.syncPending = true;
                    MXit.wakeWorker();
                }
			}
		}
	}


    final void refresh() {
        synchronized (this.deferredEvents) {
            if (this.deferredEvents.size() > 0) {
                new Vector();
                int flags = this.listUpdateFlags;
                while (this.deferredEvents.size() > 0) {
                    ChatEvent event = (ChatEvent) this.deferredEvents.firstElement();
                    flags = routeEvent(flags, event);
                    this.deferredEvents.removeElement(event);
                }
                markPending(flags);
            }
        }
    }

    public static void updateClock() {
        if (MXit.showClock) {
            clockText = MXit.formatDate(new Date(TimeZone.getDefault().getRawOffset() == 0L ? System.currentTimeMillis()
                    : System.currentTimeMillis() - startTime * 1000L), 2, false).substring(0, 5);
        }
    }

    // True once the worker has switched to a socket, or within ten seconds of the last login.
    private boolean isIdle() {
        if (!network.switchedToSocket && lastLoginTime + 10000L <= System.currentTimeMillis()) {
            return false;
        }
        return true;
    }

    private static int statusCodeOf(Contact contact) {
        if (contact.isGroup()) {
            if (contact.expanded) {
                return 16;
            }
            return 17;
        }
        return Contact.getPresenceIcon(contact.type, contact.presence);
    }

    public final void refreshItem(ListEntry listEntry, Contact contact) {
        if (listEntry == null) {
            return;
        }
        int altIcon;
        if (listEntry.isLink()) {
            altIcon = -1;
            if (!listEntry.hasFlags(16)) {
                Vector members = Contact.getGroupMembers(contact.group);
                boolean alert = false;
                boolean unread = false;
                int size = members.size();
                for (int j = 0; j < size; j++) {
                    Contact member = (Contact) members.elementAt(j);
                    alert |= member.hasAlert();
                    unread |= member.hasUnreadMessages();
                    if (member.flagged && (!MXit.hideOffline || MXit.hideOffline && !member.isOffline())) {
                        contact.flagged = true;
                    }
                }
                if (alert) {
                    altIcon = 14;
                } else if (unread) {
                    altIcon = 15;
                }
            } else {
                contact.setSeen(true);
            }
            listEntry.iconId = statusCodeOf((Contact) listEntry.value);
        } else {
            listEntry.iconId = statusCodeOf(contact);
            altIcon = !contact.hasAlert() && contact.presence != -2 ? contact.hasUnreadMessages() ? 15 : -1 : 14;
        }
        listEntry.altIconId = altIcon;
        if (isIdle()) {
            contact.setSeen(true);
            listEntry.setLocked(false);
            return;
        }
        listEntry.setLocked(contact.isLocked());
    }

    public static void showNotice(Screen2 parent, String text, Command command) {
        showChatDialog(parent, text, false, false, null, command, 3);
    }

    public static final void showMessageById(int textId, Screen2 target, boolean modal) {
        if (textId > 0) {
            showMessageText(MXit.getString(textId), target, modal);
        }
    }

    public static final void showMessageText(String text, Screen2 target, boolean modal) {
        if (text != null) {
            instance.displayMessage(text, target, modal, null, true, 2);
        }
    }

    public static final void showMessageByIdQuiet(int textId, Screen2 target) {
        showMessageTextQuiet(MXit.getString(textId), target);
    }

    public static final void showMessageTextQuiet(String text, Screen2 target) {
        instance.displayMessage(text, target, false, null, false, 2);
    }

    public final void displayMessage(String text, Screen2 target, boolean modal, Command command, boolean alert, int buttonType) {
        if (modal) {
            ConnectionWorker.enabled = false;
        }
        if (MXit.keepScreens || (target != null && target.flags == 128)) {
            if (this.loading || drawState == 1) {
                this.loading = false;
                screenStack.removeAllElements();
                screenStack.addElement(this.progressReturnScreen == null ? mainForm : this.progressReturnScreen);
            }
        } else {
            screenStack.removeAllElements();
            screenStack.addElement(this.progressReturnScreen == null ? mainForm : this.progressReturnScreen);
        }
        Screen2 topScreen = peekScreen();
        if (target == null && !modal) {
            target = topScreen;
        }
        if (target != null && Screen2.isTransient(target.type)) {
            target = target.parent;
        }
        if (topScreen instanceof MenuScreen) {
            showChatDialog(topScreen, text, alert, modal, target, command, buttonType);
        } else {
            showFormMessage(text, target, modal, command);
        }
        if (alert) {
            MXit.vibrate(modal ? 200 : 50);
        }
    }

    private static void showChatDialog(Screen2 parent, String text, boolean alert, boolean modal, Screen2 target, Command command, int buttonType) {
        Vector commands = new Vector();
        commands.addElement(command);
        showChatDialogList(parent, text, alert, modal, target, commands, buttonType);
    }

    public static void showChatDialogList(Screen2 parent, String text, boolean alert, boolean modal, Screen2 target, Vector commands, int buttonType) {
        ChatScreen chatScreen = new ChatScreen(parent, null, 4, 1);
        chatScreen.setupDialog();
        if (modal) {
            chatScreen.addCommand(Command.dismissCommand);
        } else {
            Command command;
            if (buttonType == 5) {
                command = new Command(3, 4, 3, (short) 117);
            } else if (buttonType == 4) {
                command = new Command(5, 3, 2, (short) 24);
            } else if (buttonType == 2) {
                command = new Command(3, 4, 3, (short) 0);
            } else {
                command = new Command(23, 2, 2, (short) 0);
            }
            if (buttonType != 6) {
                chatScreen.addCommand(command);
            }
            command.payload = target;
            for (int index = 0; index < commands.size(); index++) {
                chatScreen.addCommand((Command) commands.elementAt(index));
            }
        }
        Callback message = new Callback(null, 0, 7, (alert ? MenuScreen.getErrorPrefix() : chatScreen.getPrefix()) + text);
        message.flags |= 512;
        chatScreen.addItem(message);
        instance.pushScreen(chatScreen);
    }

    public static final void showFormMessage(String text, Screen2 parent, boolean modal, Command command) {
        Screen2 dialog;
        if (modal) {
            dialog = new Screen2(new Form(null), null, instance, 16, 5);
            dialog.addCommand(Command.dismissCommand);
        } else {
            dialog = new Screen2(new Form(null), parent, null, 59, 5);
        }
        dialog.addCommand(command);
        dialog.setText(MXit.replace(text, "\\/", "/"));
        instance.pushScreen(dialog);
    }

    private static void sendUsmCommand() {
        MXit.sendCommand("usm" + MXit.fieldSeparator + MXit.self.address);
    }

    private void displayMessageList(Command command) {
        ChatScreen chatScreen = command != null ? (ChatScreen) command.source : null;
        Vector events;
        if (command == null) {
            events = ChatEvent.getPendingEvents();
        } else {
            events = (Vector) ((ChatScreen) peekScreen()).data;
            events.removeElement(command.payload);
            if (events.size() == 0) {
                sendUsmCommand();
                command.source = mainForm;
                return;
            }
            if (chatScreen == null) {
                chatScreen = new ChatScreen(null, 54, 9, 89);
            }
            command.source = chatScreen;
        }
        if (events.size() == 0) {
            sendUsmCommand();
            return;
        }
        if (chatScreen == null) {
            chatScreen = new ChatScreen(null, 54, 9, 89);
        }
        chatScreen.clear();
        chatScreen.addCommand(Command.acceptCommand);
        chatScreen.addCommand(Command.declineCommand);
        chatScreen.setTitleId(1054);
        chatScreen.data = events;
        Vector lines = new Vector();
        for (int i = 0; i < events.size(); i++) {
            ChatEvent chatEvent = (ChatEvent) events.elementAt(i);
            if (chatEvent.command == 27) {
                ContactData contactData = (ContactData) chatEvent.payload;
                contactData.recipient = Contact.find(contactData.recipient.address);
                Callback callback = new Callback(contactData);
                callback.text = contactData.description + "  ";
                ChatScreen.appendHeader(3, 4, MXit.self.name, contactData.recipient.name, 0, lines);
                ChatScreen.appendText(callback.text, callback, lines);
                ChatScreen.appendButton(MXit.getString(56), (short) 30, contactData, chatScreen.getContentBounds().width, lines);
            } else if (chatEvent.command == 10 || chatEvent.command == 34) {
                String address = MXit.split(((String) chatEvent.fields.elementAt(0)).substring("ms=".length()), '\u0001')[0];
                Contact contact = Contact.find(address);
                String[] parts = MXit.split((String) chatEvent.fields.elementAt(0), '\u0001');
                Callback messageCallback = new Callback(null, parts[parts.length - 3] + "  ");
                ChatScreen.appendHeader(3, 4, MXit.self.name, contact == null ? address : contact.name, 0, lines);
                ChatScreen.appendText(messageCallback.text, messageCallback, lines);
                ChatScreen.appendButton(MXit.getString(56), (short) 30, chatEvent, chatScreen.getContentBounds().width, lines);
            }
            ChatScreen.appendText("\n", new Callback(null, "\n"), lines);
        }
        chatScreen.insertLines(null, lines, 0, -1);
        this.progressReturnScreen = chatScreen;
    }

    private final void refreshView() {
        synchronized (Contact.contacts) {
            ListEntry groupEntry = null;
            int itemCount = 0;
            if ((this.listUpdateFlags & 4) == 4 || (this.listUpdateFlags & 8) == 8) {
                if ((this.listUpdateFlags & 4) == 4) {
                    Contact.sort();
                }
                ListEntry selectedEntry = mainForm.getSelectedItem();
                Contact selected = null;
                if (selectedEntry != null) {
                    selected = (Contact) selectedEntry.value;
                    selectedEntry = null;
                }
                mainForm.clearItems();
                int onlineCount = 0;
                int offlineCount = 0;
                int size = Contact.contacts.size();
                for (int index = 0; index < size; index++) {
                    Contact contact = (Contact) Contact.contacts.elementAt(index);
                    if (contact.visible && contact.grouped) {
                        ListEntry entry;
                        if (contact.isGroup()) {
                            entry = mainForm.addGroupEntry(contact.group);
                            entry.setFlag(contact.expanded, 16);
                            if (groupEntry != null) {
                                groupEntry.label = groupEntry.label + " (" + onlineCount + ")";
                                if (MXit.hideOffline && offlineCount > 0 && onlineCount == 0 && itemCount + 1 == mainForm.getItemCount()) {
                                    mainForm.removeItem(groupEntry);
                                }
                            }
                            onlineCount = 0;
                            offlineCount = 0;
                            groupEntry = entry;
                            itemCount = mainForm.getItemCount();
                        } else {
                            entry = new ListEntry(contact.name, Command.openCommand);
                            if (contact.hasGroup()) {
                                if (groupEntry != null) {
                                    entry.parent = groupEntry;
                                }
                                if (contact.isOffline()) {
                                    offlineCount++;
                                } else {
                                    onlineCount++;
                                }
                            }
                            // Offline contacts without unread messages are hidden when offline contacts are hidden
                            if (MXit.hideOffline && contact.isOffline() && !contact.hasUnreadMessages()) {
                                continue;
                            }
                            mainForm.addItem(entry);
                        }
                        entry.value = contact;
                        refreshItem(entry, contact);
                        if (selected == contact) {
                            selectedEntry = entry;
                        }
                    }
                }
                if (groupEntry != null) {
                    groupEntry.label = groupEntry.label + " (" + onlineCount + ")";
                    if (MXit.hideOffline && onlineCount == 0 && itemCount == mainForm.getItemCount()) {
                        mainForm.removeItem(groupEntry);
                    }
                }
                mainForm.relayout();
                if (selectedEntry != null) {
                    mainForm.focusItem(selectedEntry);
                } else {
                    mainForm.setSelectedIndex(0);
                }
            } else if ((this.listUpdateFlags & 2) == 2) {
                int count = mainForm.getItemCount();
                Vector items = mainForm.items;
                for (int index = 0; index < count; index++) {
                    ListEntry entry = (ListEntry) items.elementAt(index);
                    if (entry.value != null && entry.value instanceof Contact) {
                        refreshItem(entry, (Contact) entry.value);
                    }
                }
            }
            this.listUpdateFlags = 0;
            if (currentChat.address == null) {
                currentChat = getSelectedItem();
            }
        }
    }

    private void markPending(int flags) {
        synchronized (Contact.contacts) {
            this.listUpdateFlags |= flags;
            if (this.listUpdateFlags != 0 && isTopScreenType(20)) {
                requestRedraw(27);
            }
        }
    }

    public static void addUnread(int count) {
        if (count > 0 && instance.listUpdateFlags < 2) {
            instance.markPending(2);
        }
        if ((MXit.unreadCount += count) < 0) {
            MXit.unreadCount = 0;
        }
    }

    private void closeChat(Contact contact) {
        if (contact == null) {
            return;
        }
        setGroupName(contact, Contact.getGroupMembers(contact.group), "");
        Contact.remove(contact);
        Contact.changed = true;
        markPending(4);
        MXit.saveContacts();
        requestRedraw(27);
    }

    private synchronized int routeEvent(int flags, ChatEvent event) {
        boolean vibrate = false;
        int alertLevel = 0;
        switch (event.command) {
            case 0:
                return 0;
            case 3:
            case 7:
            case 200: {
                Vector contacts = event.getContacts();
                int size = contacts.size();
                for (int i = 0; i < size; i++) {
                    Contact contact = (Contact) contacts.elementAt(i);
                    if (event.command == 7 && Contact.isDeferredType(contact.type)) {
                        int result;
                        synchronized (this.deferredEvents) {
                            event.command = 200;
                            this.deferredEvents.addElement(event);
                            result = flags;
                        }
                        return result;
                    }
                    Contact existing = Contact.find(contact.address);
                    if (existing != null) {
                        flags |= 4;
                        int presence = existing.presence;
                        int mood = existing.mood;
                        if (existing.hasChat() && contact.statusMessage != null && !"".equals(contact.statusMessage)
                                && !contact.statusMessage.equals(existing.statusMessage)) {
                            existing.getChat().addMessage(existing, contact.statusMessage, 4);
                        }
                        if (MXit.avatarsEnabled && event.command != 3) {
                            MXit.updateAvatar(existing, contact.avatarId, false);
                        }
                        existing.update(contact);
                        if (existing.presence != presence) {
                            if (!existing.isTemporary() && existing.hasChat() && existing.notifyChanges) {
                                existing.getChat().addMessage(existing, existing + MXit.getString(204) + existing.getPresenceText(), 4);
                            }
                            if (isTopScreenType(7) && currentChat == existing && !MXit.compactMode) {
                                currentScreen.setTitle(existing + " (" + existing.getPresenceText() + ")");
                            }
                            if (existing.isWatched() && !isIdle() && existing.presence == 1) {
                                int level = MXit.getAlertLevel(existing.alertCategory, 2);
                                if (level > alertLevel) {
                                    alertLevel = level;
                                }
                                vibrate |= MXit.shouldVibrate(existing.alertCategory, 2);
                            }
                        }
                        if (existing.mood != mood && existing.hasChat() && existing.notifyChanges && existing.mood != 0) {
                            existing.getChat().addMessage(existing, existing + MXit.getString(204) + existing.getMoodText().toLowerCase(), 4);
                        }
                        if (existing == currentChat) {
                            requestRedraw(1);
                        }
                    } else if (contact.presence != 7) {
                        if (Contact.isIgnored(contact.address)) {
                            continue;
                        }
                        flags = 4;
                        Contact.add(contact, false);
                        existing = contact;
                        if (contact.isGateway()) {
                            existing.group = "";
                            existing.grouped = false;
                            existing.presence = 1;
                        }
                        for (int j = 0; j < roomContacts.size(); j++) {
                            Contact room = (Contact) roomContacts.elementAt(j);
                            if (contact.address.equals(room.address)) {
                                contact.alertCategory = room.alertCategory;
                                if (!room.group.equals("")) {
                                    contact.group = room.group;
                                    Contact.updateGroup(contact);
                                }
                                contact.merged = true;
                                if (room.members != null && room.members.length() > 0) {
                                    String[] addresses = MXit.split(room.members, ',');
                                    String names = "";
                                    for (int k = 0; k < addresses.length; k++) {
                                        if (addresses[k] != null) {
                                            if (!names.equals("") && k != 0) {
                                                names = names + " , ";
                                            }
                                            names = names + Contact.find(addresses[k].trim()).name;
                                        }
                                    }
                                    contact.getChat().showText(formatText(614, names), -1);
                                }
                                break;
                            }
                        }
                    }
                    // Create the group entry when the contact's group is not known yet
                    if (existing != null && !existing.isTemporary() && !existing.group.equals("") && existing.grouped
                            && Contact.findGroup(existing.group) == null) {
                        Contact group = new Contact(existing.alertCategory, existing.group);
                        Contact.add(group, false);
                        group.expanded = Contact.isGroupExpanded(existing.group);
                        MXit.saveContacts();
                    }
                }
                if (isTopScreenType(25)) {
                    MenuScreen.refreshGatewayList();
                }
                break;
            }
            case 9: {
                Callback message = event.getMessage();
                Contact sender;
                if (message != null && !Contact.isIgnored((sender = message.contact).address)) {
                    if (MXit.hideOffline && !sender.hasUnreadMessages()) {
                        flags = 4;
                    }
                    if (sender.isGateway()) {
                        int gatewayId = sender.getGatewayId();
                        boolean isError = message.text.startsWith("ERROR:");
                        boolean online = "STATUS: Online".equals(message.text);
                        boolean offline = "STATUS: Offline".equals(message.text);
                        boolean authFailed = "ERROR: Authentication Failure. AutoLogin disabled.".equals(message.text);
                        if (authFailed) {
                            online = false;
                            offline = true;
                            MXit.setAutoLogin(gatewayId, false);
                        }
                        if (online) {
                            Contact.setGatewaySetting(gatewayId, 11, 1);
                        } else if (offline) {
                            Contact.setGatewaySetting(gatewayId, 11, 0);
                            Contact.clearGateway(Contact.getGateway(sender.getGatewayId()));
                            Contact.refreshGateways();
                        }
                        if (isIdle() && online) {
                            Contact.setGatewaySetting(gatewayId, 10, 1);
                        }
                        if (isTopScreenType(25)) {
                            MenuScreen.refreshGatewayList();
                        }
                        // The gateway's status text shows in its chat.
                        sender.addMessage(message);
                        if (isError) {
                            showMessageText(message.text.substring(7), null, false);
                        }
                        return 0;
                    }
                    String[] lines;
                    if (sender.isRoom() && memberListRooms.contains(sender.address)
                            && message.text.startsWith("The following users are in this MultiMx:")
                            && (lines = MXit.split(message.text, '\n')).length > 1) {
                        Vector userNames = new Vector();
                        for (int index = 1; index < lines.length - 1; index++) {
                            if (!lines[index].equals(MXit.self.name)) {
                                userNames.addElement(lines[index]);
                            }
                        }
                        Command command = new Command((short) 223);
                        command.payload = userNames;
                        memberListRooms.removeElement(sender.address);
                        processEvent(command);
                        return 0;
                    }
                    if ((sender.addMessage(message) & 2) == 0) {
                        refreshItem(mainForm.findEntry(sender, 0), sender);
                        int level = MXit.getAlertLevel(sender.alertCategory, 0);
                        if (level > 0) {
                            alertLevel = level;
                        }
                        vibrate = MXit.shouldVibrate(sender.alertCategory, 0);
                    }
                }
                break;
            }
            case 51: {
                Vector invites = event.getInvites();
                boolean single = invites.size() <= 1;
                for (int index = 0; index < invites.size(); index++) {
                    Contact contact = (Contact) invites.elementAt(index);
                    Contact existing = Contact.find(contact.address);
                    if (existing != null) {
                        existing.invited = false;
                        if (existing.presence != -2) {
                            network.sendInvite(existing);
                        }
                    } else {
                        if (drawState != 4 || drawState == 4 && !contact.isAutoAdded()) {
                            int level = MXit.getAlertLevel(contact.alertCategory, 1);
                            if (level > alertLevel) {
                                alertLevel = level;
                            }
                            vibrate = MXit.shouldVibrate(contact.alertCategory, 1);
                        }
                        Contact.add(contact, single);
                        Screen2 topScreen;
                        if (!isIdle() && (topScreen = peekScreen()).type != 5) {
                            Screen2 parent = topScreen.parent;
                            if (parent instanceof ContactScreen && parent.parent.isOpen()) {
                                currentChat.getChat();
                            }
                            contactPromptShown = false;
                            enqueue(contact);
                        }
                        flags = 4;
                    }
                }
                break;
            }
            default:
                break;
        }
        MXit.alert(vibrate, alertLevel);
        return flags;
    }

    private void checkSkinAndStart() {
        MXit.online = true;
        MXit.loginState = 1;
        if (MXit.splashInfo.indexOf("plas2.png") != -1) {
            drawState = 1;
            this.splashIndex = 1;
            runLoadSequence();
        } else {
            instance.showProgress(MXit.getString(104), mainForm);
        }
        ConnectionWorker.setEnabled(true);
        network.sendLogin();
    }

/*
 * Handles server replies for the client canvas. processEvent takes each ChatEvent and sends failed
 * ones to handleMessage. It applies successful ones to the shared static state in MXit,
 * ConnectionWorker and the screen stack, and on the first contact list after login it replays
 * messages stored offline, clears old record stores and refreshes. buildScreen makes the login,
 * account-chooser, registration and profile forms from a mode number, and buildHelpScreen puts a mode-0
 * form behind a menu. Much of the state is static and shared: currentForm, for instance, is set by
 * buildScreen and later read by handleMessage to learn which form was showing.
 */
/*
 * Main canvas of the client. This part processes server events, restores pending
 * messages and builds the login, account and profile forms.
 */

  /**
   * Handles a failed event in a fixed order. Some event types are handled or dropped first. After
   * that come result code 16 (new gateway), 42 (connection lost) and a refused login, and anything
   * left is shown as a message. Each branch returns, so a change to the order changes which case
   * wins.
   */
  private void handleMessage(ChatEvent event) {
    int resultCode = event.getResultCode();
    String message = event.getText();
    Screen2 screen = peekScreen();
    switch (event.command) {
      case 10:
        {
          // Type 10 shows a dialog holding either the server text (result 15) or string 1103 with
          // the payload, cut to 150 characters.
          ChatScreen chatScreen = new ChatScreen(screen, 384, 4, 14);
          chatScreen.setText(new StringBuffer().append(MenuScreen.getErrorPrefix())
              .append(MXit.ellipsize(resultCode == 15 ? message
                  : new StringBuffer().append(MXit.getString(1103)).append("#??????").append((String) event.payload)
                      .toString(), 150)).toString());
          chatScreen.addCommand(new Command(14, (short) 27));
          chatScreen.addCommand(Command.DISMISS);
          chatScreen.data = event;
          chatScreen.setBackCommand(Command.BACK);
          // If a type-14 screen is already on top, the new dialog returns to that screen's back
          // screen, so repeated dialogs do not pile up behind each other.
          if (isTopScreenType(14)) {
            chatScreen.setBackScreen(screen.parent);
          }
          instance.pushScreen(chatScreen);
          return;
        }
      case 27:
        if (event.subType == 14) {
          return;
        }
        break;
      case 57:
        return;
      case 58:
        // When the payload is a menu, the entry matching the event text is removed and its label
        // is shown after string 164; with no match the raw text is shown.
        if (event.payload instanceof MenuScreen) {
          MenuScreen menu = (MenuScreen) event.payload;
          ListEntry entry = menu.findEntry(event.getText(), 0);
          String text;
          if (entry != null) {
            text = new StringBuffer().append(MXit.getString(164)).append(entry.getText()).toString();
            menu.removeItem(entry);
          } else {
            text = event.getText();
          }
          showMessageText(text, menu, false);
          return;
        }
        break;
      default:
        break;
    }

    // Server sent a new gateway address as "host;flag"
    if (resultCode == 16) {
      // Example: "host;1" sets the session host and also saves it as the gateway, with connection
      // type 1 when it starts with "http" and 0 otherwise. "host" alone changes only network.host.
      String[] parts = MXit.split(message, ';');
      network.hostUrl = parts[0];
      if (parts.length >= 2 && MXit.parseInt(parts[1], 1) == 1) {
        MXit.cachedAddress = parts[0];
        MXit.connectionType = network.hostUrl.startsWith("http") ? 1 : 0;
        MXit.saveSettings();
      }
      // The failed event is kept as pending and hostChanged is set, so the request goes out again
      // once the connection to the new host is made.
      showMessage(106, mainForm);
      network.shutdown();
      network.requeue(event);
      network.hostChanged = true;
      return;
    }

    // Result 42 is checked in order: a type-2 request acts as Back, logoutState 1 just moves to 2, and
    // a type-43 request restarts through checkSkinAndStart. Anything else is retried, then the
    // connection is dropped with retry mode 5.
    if (!event.isQuiet() && resultCode == 42) {
      if (event.requestCommand == 2) {
        handleBack();
        return;
      }
      if (ConnectionWorker.logoutState == 1) {
        ConnectionWorker.logoutState = 2;
        return;
      }
      if (event.requestCommand == 43) {
        checkSkinAndStart();
        return;
      }
      // After a logout (neither logged in nor logging in) no login follows until the user's own.
      if (!MXit.loggedIn && !MXit.connectPending) {
        return;
      }
      if (!event.isQuiet()) {
        network.requeue(event);
      }
      network.shutdown();
      network.state = 5;
      return;
    }

    // Login was refused: go back to the login or account form
    if (event.requestCommand == 1 && resultCode == 3) {
      // A refused re-login while already logged in only resumes the network and keeps the session.
      if (MXit.loggedIn) {
        network.resume();
        return;
      }
      MXit.connectPending = false;
      MXit.loggedIn = false;
      MXit.setSessionToken("");
      loginPassword = "";
      loginName = MXit.getLogin();
      // Only a refusal from the mode-1 form keeps the stored password; from any other form it is
      // wiped.
      boolean wasLoginForm = false;
      if (currentForm != null && new Integer(1).equals(currentForm.data)) {
        wasLoginForm = true;
      } else {
        MXit.setStoredPassword("");
      }
      if (MXit.isMultiAccount()) {
        MXit.logout();
        MXit.clearCache();
        SessionCache.clear();
        MenuScreen.resetStyles(false);
        MenuScreen.refreshAll(false);
      }
      Screen2 returnScreen = null;
      // The return point is two levels back from the current form, so the rebuilt form skips both
      // the refused form and its parent.
      if (MXit.isMultiAccount() && currentForm != null && currentForm.parent != null) {
        returnScreen = currentForm.parent.parent;
      }
      // With several accounts, and unless the refused form was mode 1, the account chooser (mode
      // 6) is rebuilt; otherwise the plain login form (mode 1).
      Screen2 loginScreen = buildScreen(MXit.isMultiAccount() && !wasLoginForm ? 6 : 1, false);
      if (returnScreen != null) {
        loginScreen.parent = returnScreen;
      }
      showMessageText(message, loginScreen, false);
      network.shutdown();
      // Closed on purpose, as an idle session is: the worker must not log in again by itself.
      network.state = 6;
      return;
    }

    String text;
    Screen2 target;
    boolean modal;
    // && binds tighter than ||, so "requestCommand 11 with result 3" is one case beside results 99,
    // 40 and -2. Before login these show as a modal message with no target screen.
    if (!MXit.loggedIn && (resultCode == 99 || resultCode == 40 || resultCode == -2
        || event.requestCommand == 11 && resultCode == 3)) {
      MXit.connectPending = false;
      text = message;
      target = null;
      modal = true;
    } else {
      if (event.requestCommand == 54) {
        if (event.payload != null) {
          MXit.setRegistered(((Integer) event.payload).intValue(), false);
        }
        if (isTopScreenType(25)) {
          MenuScreen.reload(162);
        }
      } else if (event.requestCommand == 60 || event.requestCommand == 41) {
        if (event.payload instanceof ListEntry) {
          presenceForm.updateEntry((ListEntry) event.payload);
        }
        // A request-60 failure while idleAway is set updates the entry but shows no message.
        if (event.requestCommand == 60 && idleAway) {
          return;
        }
      }
      text = message;
      target = peekScreen();
      // Only result 40 is shown modal after login.
      modal = resultCode == 40;
    }
    showMessageText(text, target, modal);
  }

  /**
   * Dispatches a successful event by type. Any Throwable from the dispatch is caught, so the
   * pending marking, the first-contact-list restore and the refresh below still run.
   */
  public final void processEvent(ChatEvent event) {
    int pendingFlags = 0;
    try {
      if (!event.success) {
        handleMessage(event);
      } else {
        switch (event.command) {
          // Login success (types 1 and 11): records server time, login flags and account data, and
          // applies config when the reply carries fields.
          case 1:
          case 11:
            MXit.authenticated = true;
            MXit.connectPending = false;
            loginName = "";
            loginPassword = "";
            if (network.retrying) {
              network.retrying = false;
              network.retryCount++;
              requestRedraw(1);
            }
            startTime = event.getServerTime();
            updateClock();
            // For login type 1, authentication depends on nonzero login flags from the reply.
            if (network.loginType == 1) {
              MXit.authenticated = (MXit.loginFlags = event.getLoginFlags()) != 0;
            }
            MXit.wasAuthenticated = MXit.authenticated;
            MXit.saveSettings();
            lastLoginTime = System.currentTimeMillis();
            if (MXit.authenticated) {
              boolean saveNeeded = false;
              if (event.requestCommand == 11 && pendingDetails != null) {
                network.sendCommand(pendingDetails.toString(), null);
                pendingDetails = null;
                saveNeeded = true;
              }
              if (MXit.settingsChanged) {
                MXit.settingsChanged = false;
                saveNeeded = true;
              }
              // Runs on the first success of a session only; later successes skip straight to the
              // account index and login-mode steps.
              if (!MXit.loggedIn) {
                MXit.loggedIn = true;
                sessionStartTime = lastLoginTime;
                MXit.loginDuration = System.currentTimeMillis() - MXit.loginStartTime;
                MXit.profile.id = event.getUserId();
                MXit.profile.formattedName = MXit.formatName(MXit.profile);
                MXit.onLogin();
                // A different profile stamp means the local profile is stale. It is always synced,
                // and registered first only when no stamp was ever stored (-1) on a type-1 login.
                // An equal stamp restores the local copy.
                if (event.getProfileStamp() != MXit.profileStamp) {
                  if (MXit.profileStamp == -1L && event.command != 11) {
                    network.sendProfileInfo(MXit.profile);
                  }
                  network.requestProfile(MXit.profile);
                } else {
                  MXit.restoreProfile();
                  showProfile(MXit.profile);
                }
                // Each stored account takes five entries
                if (!MXit.accounts.contains(event.getUserId()) && !MXit.isTemporary()) {
                  MXit.accountCount++;
                  MXit.accounts.addElement(event.getUserId());
                  MXit.accounts.addElement(MXit.getLogin());
                  MXit.accounts.addElement(MXit.getPassword());
                  MXit.accounts.addElement(new Integer(rememberLevel));
                  MXit.accounts.addElement(new Integer(MXit.connectionType));
                } else {
                  MXit.updateAccount(MXit.getLogin());
                }
                if (MXit.isMultiAccount()) {
                  SessionCache.clear();
                  MenuScreen.resetStyles(false);
                  try {
                    MenuScreen.resetStyles(true);
                    MenuScreen.refreshAll(false);
                  } catch (Exception ignored) {}
                }
              }
              // The id's position divided by 5 gives the account number, so id at index 10 is
              // account 2. A missing id gives -1, and -1 / 5 is 0 in integer division.
              MXit.accountIndex = MXit.accounts.indexOf(event.getUserId()) / 5;
              // Applies the chosen login mode to the auto-login and remember-password settings and
              // to the stored password, then marks state for saving.
              if (rememberLevel == 1) {
                MXit.rememberPassword = false;
                MXit.rememberUser = true;
                MXit.setStoredPassword(MXit.getPassword());
                saveNeeded = true;
              } else if (rememberLevel == 0) {
                MXit.rememberPassword = false;
                MXit.rememberUser = false;
                MXit.setStoredPassword("");
                saveNeeded = true;
              } else if (rememberLevel == 2) {
                MXit.rememberPassword = true;
                MXit.rememberUser = true;
                MXit.setStoredPassword(MXit.getPassword());
                saveNeeded = true;
              }
              if (!MXit.isRegistered()) {
                MXit.setRegistered(0, true);
                saveNeeded = true;
              }
              // Config, server options and keep-alive are applied only when the reply carries
              // fields, and only then are accounts and state saved.
              if (event.fields.size() > 0) {
                MXit.applyConfig(event.getConfig());
                MXit.serverOptions = event.getServerOptions();
                MXit.serverVersion = event.getServerVersion();
                ConnectionWorker.keepAlive = event.getKeepAlive();
                if (event.requestCommand == 11) {
                  MXit.profile.hideNumber = event.getShareProfile();
                  saveNeeded = true;
                  processEvent(new Command((short) 151));
                } else if (MXit.syncPending && MXit.profile.pendingCount != 0) {
                  network.syncContacts();
                }
                if (MXit.isTemporary()) {
                  MXit.clearTemporary();
                  DataMigration.run();
                }
                MXit.saveAccounts();
                if (saveNeeded) {
                  MXit.saveState();
                }
              }
            }
            // A ChatEvent carried as payload is queued to be sent again now that the session is
            // up.
            if (event.payload instanceof ChatEvent) {
              network.requeue((ChatEvent) event.payload);
            }
            break;
          case 2:
            // In app state 4 a logout reply finishes the app; otherwise it only moves
            // ConnectionWorker.logoutState from 1 to 2.
            if (drawState == 4) {
              finish();
              break;
            }
            if (ConnectionWorker.logoutState == 1) {
              ConnectionWorker.logoutState = 2;
            }
            break;
          case 3:
          case 7:
          case 17:
          case 51:
          case 200:
            pendingFlags = routeEvent(0, event);
            break;
          // The add request's reply ends the "please wait" shown since the add form was sent.
          case 6:
            stop();
            break;
          case 5:
            Contact.onDeleted(event.getValue());
            break;
          case 9:
            // In app state 4, type-9 events with result 0 are also kept in ChatEvent.pending
            // before routing.
            if (drawState == 4 && event.getResultCode() == 0) {
              ChatEvent.pending.addElement(event);
            }
            pendingFlags = routeEvent(0, event);
            break;
          case 30:
            closeLeftGroup(event.getValue());
            break;
          case 33:
            Contact.onBlocked(event.getValue());
            break;
          case 44:
            {
              // fields[1] becomes the new contact's address; the invite text moves from the event
              // payload onto the contact, and the payload is cleared.
              Contact contact = new Contact(0, "", (String) event.fields.elementAt(1), "", 0, 14, null);
              contact.members = (String) event.payload;
              event.payload = null;
              roomContacts.addElement(contact);
              break;
            }
          case 54:
            if (event.payload != null) {
              MXit.setRegistered(((Integer) event.payload).intValue(), true);
            }
            MenuScreen.reload(162);
            break;
          case 57:
            event.applyAttributes();
            break;
          case 58:
            MXit.profileStamp = event.getProfileStamp();
            MXit.saveState();
            break;
          case 1000:
            // Backs off polling by 30 seconds per reply, capped at maxPollInterval: 60000 becomes
            // 90000 unless the cap is lower. The old value is kept in ConnectionWorker.savedPollDelay.
            ConnectionWorker.savedPollDelay = ConnectionWorker.pollDelay;
            ConnectionWorker.pollDelay += 30000;
            ConnectionWorker.pollDelay = Math.min(ConnectionWorker.maxPollInterval, ConnectionWorker.pollDelay);
            break;
          default:
            break;
        }
      }
    } catch (Throwable error) {}
    if (pendingFlags != 0) {
      markPending(pendingFlags);
    }
    // First contact list after login: restore what was stored while offline
    if (event.command == 3 && !contactListReceived) {
      loadPendingMessages();
      displayMessageList(null);
      contactListReceived = true;
      stop();
      if (MXit.upgradePending) {
        MXit.saveState();
        removeStaleRecords();
      }
      refresh();
      if (fallbackUsed) {
        fallbackUsed = false;
        MXit.lastNotice = -1;
        showMessageById(1119, peekScreen(), false);
      }
    }
    // && binds tighter than ||. The refresh runs outside app state 4 when the request type is not
    // 17, 9, 10, 27 or 1 and the result is not 16, or for request 27 with a subtype other than 6.
    if (drawState != 4 && event.requestCommand != 17 && event.requestCommand != 9 && event.requestCommand != 10
        && event.requestCommand != 27 && event.requestCommand != 1
        && (event.requestCommand != 1 || network.loginType != 1) && event.getResultCode() != 16
        || event.requestCommand == 27 && event.subType != 6) {
      refresh();
    }
  }

  /**
   * Looks for a record store named "acnew" plus the store prefix and profile id. If it exists,
   * new-store use is switched off, both the "ac" and "acnew" stores are deleted and every contact
   * is flagged and saved again. Otherwise new-store use stays on. Contact.saveAll runs in both
   * cases.
   */
  private static void removeStaleRecords() {
    boolean found = false;
    String[] stores = RecordStore.listRecordStores();
    for (int i = 0; i < stores.length; i++) {
      if (stores[i].equals(new StringBuffer().append("acnew").append(MXit.storePrefix)
          .append(MXit.profile.id).toString())) {
        found = true;
        break;
      }
    }
    MXit.setUseNewStore(true);
    if (found) {
      MXit.setUseNewStore(false);
      MXit.deleteStore(new StringBuffer().append("ac").append(MXit.storePrefix).append(MXit.profile.id).toString());
      MXit.deleteStore(new StringBuffer().append("acnew").append(MXit.storePrefix).append(MXit.profile.id).toString());
      // Holds the Contact.contacts lock so the list cannot change while every contact is flagged for
      // saving.
      synchronized (Contact.contacts) {
        for (int i = 0; i < Contact.contacts.size(); i++) {
          ((Contact) Contact.contacts.elementAt(i)).needsSave = true;
        }
      }
      MXit.saveContacts(false);
    }
    Contact.saveAll();
  }

  /**
   * Reads the "urm" store for this profile: a count, then that many stored events, each routed as
   * if it had just arrived. The finally block deletes the store even when reading fails, so stored
   * messages are replayed at most once; events after a read error are lost. A count of 0 or less
   * routes nothing.
   */
  private final void loadPendingMessages() {
    DataInputStream stream;
    try {
      stream = MXit.openStore(new StringBuffer().append("urm").append(MXit.storePrefix)
          .append(MXit.profile.id).toString());
      for (int i = stream.readInt(); i > 0; --i) {
        routeEvent(0, ChatEvent.read(stream));
      }
      stream.close();
    } catch (Exception exception) {
      return;
    } finally {
      MXit.deleteStore(new StringBuffer().append("urm").append(MXit.storePrefix)
          .append(MXit.profile.id).toString());
    }
  }

  /**
   * When the current chat needs its shared key, shows a form with a key field (text 361) of up to 16 characters,
   * checkbox 363 ticked when a key is known, optional checkbox 360, and an OK command carrying
   * the callback. Otherwise screenId 61 sends the input text with the known key, and any other screenId sends
   * the callback's message with it.
   */
  public final void openPrompt(Screen2 parent, int screenId, Object callback) {
    if (this.currentChat.requiresSharedKey()) {
      MenuScreen formScreen = new MenuScreen(parent, 362, screenId);
      formScreen.addInputItem(361, this.currentChat.sharedKey != null ? this.currentChat.sharedKey : "", 16, TextField.PASSWORD);
      ListEntry rememberNumberBox = formScreen.addCheckBox(363);
      rememberNumberBox.setChecked(this.currentChat.sharedKey != null);

      if (this.currentChat.allowsSkip()) {
        formScreen.addCheckBox(360);
      }

      Command.OK.payload = callback;
      formScreen.addCommand(Command.OK);
      pushScreen(formScreen);
    } else {
      if (screenId == 61) {
        sendInputText(this.currentChat.encryptionMode, this.currentChat.sharedKey);
      } else {
        showDecryptedMessage((Callback) callback, this.currentChat.sharedKey);
      }
    }
  }

  /**
   * Drops only a leading "+" before cleaning; a "+" anywhere else is left for MXit.cleanNumber.
   */
  private static String normaliseLogin(String phone) {
    int index = phone.indexOf("+");
    if (index == 0) {
      phone = phone.substring(1);
    }
    return MXit.cleanNumber(phone);
  }

  /**
   * Builds a form for a mode: 0, 1 (login), 2 (profile), 4 (registration details) or 6 (account
   * chooser). It returns null when the form cannot be built and pushes it only when showIt is set.
   */
  private Screen2 buildScreen(int mode, boolean showIt) {
    Screen2 parent;

    // Parent by mode: 2 goes to mainForm, 6 has none, 4 or multi-account uses the visible screen,
    // and everything else uses welcomeScreen.
    if (mode == 2) {
      parent = mainForm;
    }
    else if (mode != 0) {
      if (mode == 6) {
        parent = null;
      }
      else if (MXit.isMultiAccount() || mode == 4) {
        parent = getVisibleScreen();
      }
      else {
        parent = welcomeScreen;
      }
    }
    else {
      parent = welcomeScreen;
    }

    // Title string 26 for modes 1 and 6, 238 for mode 0 and 91 otherwise.
    this.currentForm = new MenuScreen(parent, MXit.getString(mode != 1 && mode != 6 ? mode == 0 ? 238 : 91 : 26), 0, 5);

    if (mode == 2) {
      this.currentForm.restoreFocus();
    }

    // A profile form (mode 2) with an empty full name gets only a single link item and none of the
    // fields below.
    if (mode == 2 && MXit.profile.fullName.equals("")) {
      this.currentForm.addLinkItem(new StringBuffer().append(MXit.getString(77)).append("..").toString());
    } else if (mode == 6 || (MXit.isActivated() && !MXit.needsVerification()) || ensureLoaded()) {
      String headerText;
      // The header is loginName unless it is empty or the mode is 2, then the stored login. Phone
      // login with an empty header falls back to setting "m".
      if (!this.loginName.equals("") && mode != 2) {
        headerText = this.loginName;
      } else {
        headerText = MXit.getLogin();
      }

      if (mode != 2 && MXit.isPhoneLogin() && headerText.length() == 0) {
        headerText = MXit.getProperty("m", "");
      }

      // The mode is stored as context so handleMessage can tell later which form was showing.
      this.currentForm.data = new Integer(mode);

      if (mode == 2) {
        this.currentForm.addCommand(Command.OK);
        this.currentForm.addCommand(Command.REFRESH);
      }
      else if (mode != 1 && mode != 6) {
        this.currentForm.addCommand(Command.NEXT);
      }
      else {
        this.currentForm.addCommand(new Command(26, 4, 2, (short) 4));
      }

      // Before activation or verification, country, language and region rows are added
      // under their subtitles when not empty.
      if (mode != 6 && (!MXit.isActivated() || MXit.needsVerification())) {
        if (!"".equals(this.countryCode)) {
          ListEntry countryRow = this.currentForm.addSubtitle(MXit.getString(623));
          countryRow.setFlag(true, 16);
          ListEntry countryButton = this.currentForm.addButton(countryCode, (short) 160);
          countryButton.parent = countryRow;
        }

        if (!"".equals(this.languageCode)) {
          ListEntry languageRow = this.currentForm.addSubtitle(MXit.getString(625));
          languageRow.setFlag(true, 16);
          ListEntry languageButton = this.currentForm.addLinkItem(languageCode);
          languageButton.parent = languageRow;
        }

        if (!"".equals(this.regionCode)) {
          ListEntry regionRow = this.currentForm.addSubtitle(MXit.getString(632));
          regionRow.setFlag(true, 16);
          ListEntry regionButton = this.currentForm.addLinkItem(regionCode);
          regionButton.parent = regionRow;
        }
      }

      if (mode != 4) {
        if ((mode != 1 || MXit.isRegistered()) && mode != 0) {
          // Mode 6 lists the stored accounts. Each row keeps the account and its list index, and
          // accounts whose first token is null get icon 54. The saved account is selected and
          // rememberLevel takes the stored login mode.
          if (mode == 6) {
            // List of the accounts stored on this phone
            ListEntry accountGroup = this.currentForm.addChoiceGroup(637);
            Vector accounts = MXit.getAccountList();
            if (accounts.size() > 0) {
              for (int i = 0; i < accounts.size(); ++i) {
                Contact account = (Contact) accounts.elementAt(i);
                ListEntry optionRow = MenuScreen.addOptionToGroupByText(account.fullName, accountGroup);
                optionRow.value = account;
                optionRow.index = i;

                if (account.passwords[0] == null) {
                  optionRow.iconId = 54;
                }
              }
            }

            MenuScreen.addBlankOption(accountGroup);
            MenuScreen.addCommandOption(1077, new Command("", (short) 52), accountGroup);
            accountGroup.selectIndex(MXit.accountIndex);
            accountGroup.layout();
            rememberLevel = MXit.getLoginLevel();
          } else {
            this.currentForm.findOrAddById(638);
            this.currentForm.addLinkItem(headerText);

            if (mode == 2) {
              String phoneText = "";
              if (!MXit.profile.mobileNumber.equals("") && !MXit.profile.mobileNumber.equals(" ")) {
                phoneText = MXit.profile.mobileNumber;
              }
              if (MXit.isPhoneLogin()) {
                this.currentForm.findOrAddById(241);
                this.currentForm.addLinkItem(phoneText);
              } else {
                this.currentForm.addInputItem(241, phoneText, 64, TextField.PHONENUMBER);
              }
            }
          }
        } else {
          // Mode 0, or mode 1 before registration, gets an editable login-name field instead of a
          // fixed header.
          this.currentForm.findOrAddById(638);
          ListEntry inputRow = this.currentForm.addInputItem(-1, headerText, 64, 0);
          inputRow.setFlag(false, 16);

          if (mode == 1) {
            if (MXit.nativeInput && inputRow.payload instanceof ContactScreen) {
              ((ContactScreen) inputRow.payload).setInputMode(ContactScreen.inputMode);
            }
          }
        }

        // Password field: label 243 for modes 1 and 6, 242 for modes 0 and 2.
        if (mode == 1 || mode == 2 || mode == 0 || mode == 6) {
          int labelId = (mode == 1 || mode == 6) ? 243 : 242;
          String defaultValue;
          // Mode 6 prefills loginPassword when the login mode is 0, or when nothing is saved and
          // loginPassword is set; otherwise the saved password. Other modes use loginPassword when set,
          // else the password if it is remembered or the mode is 2.
          if (mode == 6) {
            if (MXit.getLoginLevel() == 0) {
              defaultValue = this.loginPassword;
            } else if (MXit.getStoredPassword().equals("") && this.loginPassword.length() > 0) {
              defaultValue = this.loginPassword;
            } else {
              defaultValue = MXit.getStoredPassword();
            }
          } else if (this.loginPassword.equals("")) {
            if (MXit.rememberUser || mode == 2) {
              defaultValue = MXit.getPassword();
            } else {
              defaultValue = "";
            }
          } else {
            defaultValue = this.loginPassword;
          }
          this.currentForm.addInputItem(labelId, defaultValue, 10, TextField.PASSWORD | MXit.passwordFieldFlags);
        }
      }

      if (mode == 2) {
        this.currentForm.addCheckBox(246).setChecked(MXit.profile.hideNumber);
        this.currentForm.parent = mainForm;
      } else {
        if (mode != 4) {
          // Together the two checkboxes encode the three login modes: 284 is ticked only for mode
          // 2 (auto-login), and 285 for modes 1 and 2 (remember password).
          if (!MXit.isMultiAccount() || (MXit.canAutoLogin() && mode == 6)) {
            this.currentForm.addCheckBox(284).setChecked(rememberLevel == 2);
          }
          this.currentForm.addCheckBox(285).setChecked(rememberLevel != 0);
        }

        if ((!MXit.isActivated() || MXit.needsVerification()) && mode != 6) {
          this.currentForm.findOrAddById(57);
          this.currentForm.setTitle(MXit.decodeBytes(this.key));
          this.currentForm.addInputItem(-1, this.activationCode, 6, TextField.NUMERIC);
        }

        // A registered, verified device outside mode 6 has its commands set to login, options and
        // back after clearAll, when activated and both texts are non-null.
        if (MXit.isRegistered() && !MXit.needsVerification() && mode != 6) {
          if (MXit.isActivated() && this.loginName != null && this.loginPassword != null) {
            this.currentForm.clearAll();
            this.currentForm.addCommand(new Command(26, 4, 2, (short) 4));
            this.currentForm.addCommand(Command.OPTIONS);
            this.currentForm.addCommand(Command.BACK);
          }
        } else {
          // Mode 6 after clearAll gets login, add account (1077), 1074, 387, options and exit
          // commands.
          if (mode == 6) {
            ListEntry chooseAccountRow = this.currentForm.findOrAddById(1076);
            chooseAccountRow.setFlag(true, 16);

            this.currentForm.addButtonById(1078, (short) 219);

            this.currentForm.clearAll();
            this.currentForm.addCommand(new Command(26, 4, 2, (short) 4));
            this.currentForm.addCommand(new Command(1077, 4, 11, (short) 52));
            this.currentForm.addCommand(new Command(1074, 4, 11, (short) 221));
            this.currentForm.addCommand(new Command(387, 4, 11, (short) 146));
            this.currentForm.addCommand(Command.OPTIONS);
            this.currentForm.addCommand(Command.EXIT);
          }
        }
      }

      // Profile fields for modes 4 and 2. Names are cut to 32 characters and email to 50, matching
      // each field's maximum length.
      if (mode == 4 || mode == 2) {
        this.currentForm.addInputItem(272, MXit.limit(MXit.profile.fullName, 32), 32, 0).value = "fullname";

        if (mode == 2) {
          this.currentForm.addInputItem(94, MXit.limit(MXit.profile.firstName, 32), 32, 0).value = "firstname";
          this.currentForm.addInputItem(95, MXit.limit(MXit.profile.lastName, 32), 32, 0).value = "lastname";
        }

        if (mode == 4) {
          this.currentForm.addInputItem(241, MXit.isBlank(this.loginName) ? "" : this.loginName, 64, TextField.PHONENUMBER);
        }

        this.currentForm.addInputItem(264, MXit.limit(MXit.profile.email, 50), 50, TextField.EMAILADDR).value = "email";

        ListEntry genderRow = this.currentForm.addChoiceGroup(249);
        genderRow.value = "gender";
        this.currentForm.addOptionToGroup(250, genderRow).index = 2;
        this.currentForm.addOptionToGroup(251, genderRow).index = 1;
        this.currentForm.addOptionToGroup(252, genderRow).index = 0;

        // Profile gender 1 maps to 1, 0 maps to 2 and any other value maps to 0. The choices carry
        // values 2, 1 and 0 in the order 250, 251, 252.
        int genderValue = MXit.profile.gender == 1 ? 1 : (MXit.profile.gender == 0 ? 2 : 0);
        this.currentForm.selectOptionAt(249, genderValue);

        Calendar cal;
        // The stored birth date is parsed; when it is empty the field starts at the current date.
        if (!"".equals(MXit.profile.birthdate)) {
          cal = MXit.parseDate(MXit.profile.birthdate, 1);
        } else {
          cal = Calendar.getInstance();
        }

        ListEntry dateRow = this.currentForm.addDateField(247, 1, cal);
        dateRow.value = "birthdate";
      }
    } else {
      return null;
    }

    if (showIt) {
      pushScreen(this.currentForm);
    }

    return this.currentForm;
  }

  /**
   * Only when menuItems is non-empty: builds a menu whose parent is a fresh mode-0 form, with one
   * button using command 216 per item. Otherwise it returns null.
   */
  private Screen2 buildHelpScreen() {
    Screen2 screen = null;
    if (this.menuItems != null && this.menuItems.length > 0) {
      getVisibleScreen();
      Screen2 parent = buildScreen(0, false);
      MenuScreen menuScreen = new MenuScreen(parent, 641, 0, 126);
      menuScreen.findOrAddById(642);
      for (int i = 0; i < instance.menuItems.length; ++i) {
        menuScreen.addButton(instance.menuItems[i], (short) 216);
      }
      screen = menuScreen;
    }
    return screen;
  }

/**
 * Main canvas of the application.
 */

    /**
     * Validates and submits the login, registration or profile form.
     * @param cmd form menu option selected
     */
    private final void processForm(Command cmd) {
        int formMode = ((Integer) cmd.source.data).intValue();
        final int minLoginSize = formMode == 0 ? 7 : 4;
        MenuScreen menu = (MenuScreen) cmd.source;
        ListEntry accountGroup = menu.findItem(637);

        if (formMode == 0 && (loginName.length() > 0 || loginPassword.length() > 0)) {
            loginName = "";
            loginPassword = "";
            activationCode = "";
        }

        // Get login
        String userName = loginName.equals("") ? MXit.getLogin().equals("") ? formMode == 6
                ? ((Contact) accountGroup.getSelected().value).name : normaliseLogin(menu.findNextHeader(0).getText())
                : MXit.getLogin() : loginName;

        // Get password
        String password = formMode == 2
                ? menu.getFieldText(242) : loginPassword.equals("")
                        ? menu.getFieldText(formMode != 1 && formMode != 6 ? 242 : 243) : loginPassword;

        if (loginPassword.equals("") || password.equals("")) {
            loginPassword = password;
            if (MXit.savePasswordEnabled() && formMode == 6) { // save password
                MXit.setStoredPassword(loginPassword);
            }
        }
        // Get name, gender, birthdate etc from register form
        String name = menu.getFieldText(272);
        String email = menu.getFieldText(264);
        String firstname = menu.getFieldText(94);
        String lastname = menu.getFieldText(95);
        String mobileInput = MXit.hasMobileProperty() ? MXit.getProperty("m", "") : menu.getFieldText(241);
        String mobile = "";
        if (mobileInput != null && (mobile = normaliseLogin(mobileInput)) == null) {
            mobile = "";
        }
        boolean hidenumber = formMode == 2 && menu.isSelected(246);
        String birthdate = menu.getFieldText(247);
        int genderIndex = 2;
        ListEntry genderChoice;
        if ((genderChoice = menu.getOption(249)) != null) {
            genderIndex = genderChoice.index;
        }

        // Initialise or validate parameters
        String err = null; // pre-check error message
        boolean hasLoginFields = formMode != 4;
        boolean notAccountChooser = formMode != 6;
        boolean hasPasswordField = formMode != 4;
        boolean loginValid = true;

        // Step 1: validate or extract data
        if (formMode == 0 || formMode == 1 || formMode == 6) {
            if (normaliseLogin(userName = formMode == 6 ? ((Contact) accountGroup.getSelected().value).name : menu.getFieldText(638)) == null
                    && !MXit.isValid(userName) || MXit.isReserved(userName.toLowerCase())) {
                String saved = MXit.getLogin();
                String entered = saved != null && !saved.equals("") ? saved
                        : formMode == 6 ? ((Contact) accountGroup.getSelected().value).name : menu.getFieldText(638);
                userName = entered.equals("") && loginName.length() > 1 ? loginName : entered;
                err = MXit.getLoginError(userName.toLowerCase());
                loginValid = false;
            } else {
                String normalised = normaliseLogin(userName);
                if (normalised != null) {
                    userName = normalised;
                }
            }
        }

        if ((loginName.equals("") || userName.equals(""))
                && userName != null) {
            loginName = userName;
        }

        if (err == null) {
            if (loginValid && hasLoginFields && notAccountChooser
                    && (normaliseLogin(userName) == null || !MXit.isValid(userName))
                    && !MXit.isRegistered()) {
                String dialPrefix = MXit.getDialPrefix();
                err = "".equals(dialPrefix) ? MXit.getString(1065)
                        : MXit.replace(MXit.getString(1023), "$N", dialPrefix + "123456789");
                loginName = "";
                MXit.setLogin("");
            } else if (hasPasswordField && password.length() < minLoginSize) {
                err = MXit.replace(MXit.getString(1029), "$N", Integer.toString(minLoginSize));
                loginPassword = "";
            } else if (hasPasswordField && !MXit.isValid(password)) {
                err = MXit.getString(1030);
                loginPassword = "";
            } else if (hasPasswordField && formMode != 1 && formMode != 6
                    && MXit.isRefusedPassword(password)) {
                err = MXit.getString(1028);
                loginPassword = "";
            } else if (!hasLoginFields || formMode == 2) {
                Calendar birthCalendar = MXit.parseDate(birthdate, 1);
                // Fullname
                if (name.length() < 2) {
                    err = MXit.replace(MXit.getString(1031), "$N", Integer.toString(2));
                } else if (genderIndex == 2) { // gender
                    err = MXit.getString(1032);
                } else if (MXit.getYear(birthCalendar) < 1920) { // birthday
                    err = MXit.getString(628);
                } else if (!MXit.isInPast(birthCalendar)) { // birthdate not in past
                    err = MXit.getString(1071);
                } else if (mobile.length() == 0 && mobileInput.length() > 0) { // mobile number not valid
                    String dialPrefix = MXit.getDialPrefix();
                    err = MXit.replace(MXit.getString(1023), "$N", dialPrefix + "123456789");
                } else if (email.length() == 0 && mobile.length() == 0) { // email or mobile needed
                    err = MXit.getString(647);
                }
            }
        }
        if (err == null) {
            // Step 2: save data
            if (formMode == 1 || formMode == 6) { // store user credentials for next session
                MXit.connectPending = true;
                if (accountGroup != null) {
                    if ((accountGroup.flags & 0xf) == 14) {
                        MXit.selectAccount((Contact) accountGroup.getSelected().value);
                    }
                }
                resetSession();
                buildUi();
            }
            StringBuffer changed = new StringBuffer();

            if (formMode == 2) { // profile update
                if (!name.equals(MXit.profile.fullName)) {
                    appendField(changed, name, 5);
                }
                if (genderIndex != MXit.profile.gender) {
                    appendField(changed, "" + genderIndex, 3);
                }
                if (!birthdate.equals(MXit.profile.birthdate)) {
                    appendField(changed, birthdate, 2);
                }
                if (hidenumber != MXit.profile.hideNumber) {
                    appendField(changed, hidenumber ? "1" : "0", 4);
                }
                if (!email.equals(MXit.profile.email)) {
                    appendField(changed, email, 13);
                }
                if (!firstname.equals(MXit.profile.firstName)) {
                    appendField(changed, firstname, 11);
                }
                if (!lastname.equals(MXit.profile.lastName)) {
                    appendField(changed, lastname, 12);
                }
                if (!mobile.equals(MXit.profile.mobileNumber)) {
                    appendField(changed, mobile, 15);
                }

                if (changed.length() > 0) {
                    MXit.profile.hideNumber = hidenumber;
                    MXit.profile.email = email;
                    MXit.profile.firstName = firstname;
                    MXit.profile.lastName = lastname;
                    MXit.profile.mobileNumber = mobile;
                }
            }

            MXit.lastForm = formMode;

            if (userName != null && !userName.equals(MXit.getLogin())
                    && (formMode == 0 || formMode == 1 || formMode == 6)) {
                MXit.setLogin(userName);
            }

            boolean passwordChanged = !password.equals(MXit.getPassword())
                    && password.length() > 0;

            if (formMode != 4 && passwordChanged) {
                MXit.setPassword(password);
            }

            if (formMode == 4 || formMode == 2) {
                if (mainForm != null && !"".equals(name)) {
                    mainForm.setTitle(name);
                    requestRedraw(1);
                }
                MXit.profile.fullName = name;
                MXit.profile.title = name;
                MXit.profile.birthdate = birthdate;
                MXit.profile.gender = genderIndex;
                MXit.profile.mobileNumber = mobile;
                MXit.profile.email = email;
                if (formMode == 4) {
                    appendField(changed, name, 5);
                    appendField(changed, "" + genderIndex, 3);
                    appendField(changed, birthdate, 2);
                    if (email.length() > 0) {
                        appendField(changed, email, 13);
                    }
                    if (mobile.length() > 0) {
                        appendField(changed, mobile, 15);
                    }
                }
            }

            MXit.saveSettings();

            if (formMode == 2) {
                pushScreen(mainForm);
                if (changed.length() > 0 || passwordChanged) {
                    network.sendCommand(changed.toString(), currentForm);
                }

                loginName = "";
                loginPassword = "";
            } else {
                if (formMode != 4) {
                    if (MXit.isOnline() && !MXit.isLoggedIn() || formMode == 6 || performAction(formMode)) {
                        if (formMode == 0) {
                            currentForm.removeSavedPosition();
                            buildScreen(4, true);
                            return;
                        }
                        checkSkinAndStart();
                    }
                    return;
                }
                if (changed.length() > 0) {
                    pendingDetails = changed.toString();
                }
                ChatScreen sentNotice = new ChatScreen(cmd.source, 201, 9, 6);
                sentNotice.setTextId(1001);
                sentNotice.addCommand(Command.defaultCommand);
                pushScreen(sentNotice);
            }
        } else {
            MXit.connectPending = false;
            if (formMode == 4) {
                showMessageTextQuiet(err, currentForm);
                return;
            }
            Screen2 previous = currentForm.parent;
            Screen2 screen = buildScreen(formMode, false);
            screen.parent = previous;
            showMessageTextQuiet(err, screen);
        }
    }

    /**
     * Sends the stored mobile number to the server when it differs from the contact's.
     * @param contact the contact to compare with and update
     */
    public static final void showProfile(final Contact contact) {
        if (MXit.hasMobileProperty()) {
            String storedMobile = MXit.getProperty("m", "");
            if (!contact.mobileNumber.equals(storedMobile)) {
                contact.mobileNumber = storedMobile;
                StringBuffer changed = new StringBuffer();
                appendField(changed, contact.mobileNumber, 15);
                network.sendCommand(changed.toString(), null);
                MXit.saveState();
            }
        }
    }

    /**
     * Appends a profile field as key, length code and value. Fields and their parts are
     * separated by the character 0x01.
     * @param buffer the StringBuffer to append the field to
     * @param value the field value
     * @param fieldCode the field code that determines the key
     */
    public static final void appendField(final StringBuffer buffer, final String value, final int fieldCode) {
        if (buffer.length() > 0) {
            buffer.append('\u0001');
        }
        switch (fieldCode) {
            case 2:
                buffer.append("birthdate\u000118");
                break;
            case 3:
                buffer.append("gender\u00012");
                break;
            case 4:
                buffer.append("hidenumber\u00012");
                break;
            case 5:
                buffer.append("fullname\u000110");
                break;
            case 10:
                buffer.append("title\u000110");
                break;
            case 11:
                buffer.append("firstname\u000110");
                break;
            case 12:
                buffer.append("lastname\u000110");
                break;
            case 13:
                buffer.append("email\u000110");
                break;
            case 14:
                buffer.append("/client/settings\u000110");
                break;
            case 15:
                buffer.append("mobilenumber\u000110");
                break;
            default:
                break;
        }
        buffer.append('\u0001' + value);
    }

    /**
     * Requests the channel and setup data from the server.
     * @return the server reply
     */
    private Object[] readRecords(boolean getCountries, boolean getLanguages, boolean getImages, boolean getRegions,
            boolean getCities) {
        return network.httpGet(MXit.getProperty("r", "") + "?type=getchl" + "&getimg=" + getImages
                + "&getco=" + getCountries + "&getla=" + false + "&getre=" + getRegions
                + "&m=" + MXit.getLogin() + "&cc=" + (MXit.hasCountryCode() ? MXit.getCountryCode() : countryName)
                + (getCities ? "&reg=" + MXit.urlEncode(languageCode, 0) : "")
                + "&getci=" + getCities
                + (canvasWidth <= 132 ? "&h=" + MenuScreen.headerFont.getHeight() : ""), true);
    }

    /**
     * Performs the server request for the given form.
     * @param formMode the specific form mode
     * @return     <em>true</em> if the request completed successfully
     */
    private boolean performAction(final int formMode) {
        int messageId = 0;
        Object[] reply = null;
        if (formMode == 3) {
            showMessage(107, welcomeScreen);

            String request = MXit.getProperty("r", "") + "?type=getset"
                    + "&ver=" + MXit.getVersion() + "&loc=" + MXit.getLocale() + "&cat=X" + "&m=" + MXit.getLogin()
                    + "&cid=" + MXit.getClientId() + "&cm=" + MXit.getClientModel();
            reply = network.httpGet(request, true);

        } else {
            MenuScreen visibleForm = ((MenuScreen) getVisibleScreen());

            // Get country
            String countryText = visibleForm.getFieldText(623);

            // Initialise or validate parameters
            String typedLogin = normaliseLogin(visibleForm.getFieldText(638));
            boolean loginValid = true;

            // Step 1: validate login
            if (formMode == 0 || formMode == 1) {
                if (normaliseLogin(typedLogin = visibleForm.getFieldText(638)) == null && !MXit.isValid(typedLogin)
                        || MXit.isReserved(typedLogin.toLowerCase())) {
                    typedLogin = typedLogin.equals("") && loginName.length() > 1 ? loginName : typedLogin;
                    loginValid = false;
                } else {
                    String normalised = normaliseLogin(typedLogin);
                    if (normalised != null) {
                        typedLogin = normalised;
                    }
                }

                if (formMode == 0) {
                    loginName = typedLogin;
                }
            }
            String typedCode = ((ListEntry) visibleForm.items.lastElement()).getText();
            if (countryText != null && !countryText.equals("")) {
                if (typedLogin == null) {
                    showMessageText(formatText(1023, MXit.serviceNumber + "123456789"), visibleForm, false);
                    return false;
                }
                if (loginValid && typedLogin.length() < 5 || typedCode.length() < 5) {
                    messageId = 1058;
                }
            } else {
                messageId = 1065;
            }

            if (messageId == 0) {
                showMessage(59, visibleForm);

                String request = registrationUrl + "?type=getpid"
                        + "&ver=" + MXit.getVersion() + "&loc=" + MXit.getLocale() + "&cat=X" + "&p=" + MXit.getPlatform()
                        + "&cc=" + (MXit.hasCountryCode() ? MXit.getCountryCode() : countryName)
                        + "&reg=" + MXit.urlEncode(languageCode, 0) + "&lo=" + typedLogin + "&chr=" + typedCode
                        + "&ci=" + MXit.urlEncode(regionCode, 0) + "&pa=" + formMode + "&sid="
                        + authDetails + "&cid=" + MXit.getClientId() + "&cm=" + MXit.getClientModel();
                reply = network.httpGet(request, true);
            }
        }

        if (messageId == 0) { // process registration profile & startup params
            messageId = 1137;
            try {
                String[] params = MXit.split(new String((byte[]) reply[1]), ';');

                int errorCode = Integer.parseInt(params[0]);
                if (errorCode == 1) {
                    key = MXit.toBytes(params[1]);
                    activationCode = "";
                    messageId = 1056;
                } else if (errorCode == 2) {
                    authDetails = params[1];
                    key = MXit.toBytes(params[2]);
                    messageId = 1057;
                } else if (errorCode == 3 || errorCode == 4 || errorCode == 5 || errorCode == 9) {
                    messageId = 1140;
                } else {
                    if (errorCode == 7) {
                        authDetails = params[1];
                        key = MXit.toBytes(params[2]);
                        menuItems = MXit.split(params[3], '|');
                        activationCode = "";
                        MXit.setPassword("");
                        MXit.setLogin("");

                        MXit.connectPending = false;
                        Screen2 previous = currentForm.parent;
                        Screen2 screen = buildScreen(formMode, false);
                        screen.parent = previous;

                        instance.displayMessage(MXit.getString(1063), screen, false, new Command(3, (short) 225), true, 3);
                        return false;
                    }
                    if (errorCode == 6) {
                        authDetails = params[1];
                        key = MXit.toBytes(params[2]);
                        loginName = "";
                        loginPassword = "";
                        activationCode = "";
                        MXit.setPassword("");
                        MXit.setLogin("");
                        MXit.saveSettings();
                        String failText = formatText(626, MXit.serviceNumber);

                        MXit.connectPending = false;
                        Screen2 previous = currentForm.parent;
                        Screen2 screen = buildScreen(formMode, false);
                        screen.parent = previous;
                        showMessageText(failText, screen, false);

                        return false;
                    }
                    if (errorCode == 8) { // do nothing
                        MXit.connectPending = false;
                        return false;
                    }
                    messageId = 0;

                    countryEntries = null;
                    languageEntries = null;
                    registrationUrl = null;
                    key = null;
                    MXit.supplier = params[1];
                    MXit.packageName = params[2];
                    MXit.domain = params[3];
                    MXit.serviceNumber = params[4];
                    MXit.installParam = params[5];
                    MXit.payByText = params[6];
                    MXit.language = params[7];
                    MXit.setupCategory = params[8];
                    MXit.serverParams = params[11];

                    if (params.length > 13) {
                        MXit.featureDisabled = !params[13].equals("true");
                    }
                    MXit.saveSettings();
                }
            } catch (Exception e) {}
        }

        // handle errors
        if (messageId != 0) {
            MXit.connectPending = false;
        }

        showMessageById(messageId, messageId == 1063 ? welcomeScreen : buildScreen(formMode, false), messageId == 1137);
        if (messageId == 0) { // completed successfully
            return true;
        }
        return false;
    }

    /**
     * Ensures the setup parameters are loaded.
     * @return   <em>true</em> if setup parameters are available
     */
    private boolean ensureLoaded() {
        if (key == null) {
            getVisibleScreen();
            showMessage(77, welcomeScreen);

            Object[] reply = readRecords(false, false, true, false, false);
            try {
                String[] params = MXit.split(new String((byte[]) reply[1]), ';');
                registrationUrl = params[1];
                authDetails = params[2];
                key = MXit.toBytes(params[3]);
                countryEntries = "".equals(params[4]) ? null : MXit.split(params[4], ',');
                countryCode = params[6];
                countryName = params[7];
                languageEntries = MXit.split(params[8], '|');
                MXit.serviceNumber = params[9];
                languageCode = params[10];
                MXit.installParam = params[11];
                MXit.payByText = params[12];
                regionEntries = MXit.split(params[13], '|');
                regionCode = params[14];
                hasLanguages = !"".equals(languageEntries[0]);
                hasRegions = !"".equals(regionEntries[0]);
            } catch (Exception e) {
                key = null;

                showMessageById(1137, MXit.savePasswordEnabled() ? welcomeScreen.parent : welcomeScreen, true);
            }
        }
        if (key != null) {
            return true;
        }
        return false;
    }

    /**
     * Sets the font used for forms.
     * @param font the new font
     */
    public final void setFont(final Font font) {
        if (MenuScreen.bodyFont != font && getVisibleScreen().isTextEditor()) {
            ((ContactScreen) currentScreen).reset(true);
        }

        MenuScreen.bodyFont = font;
        MXit.fontSize = font.getSize();
        Theme.applyFont(font);
        MenuScreen.refreshAll(false);
        refreshCachedPages();
    }


	/**
	 * Entry point for every command; the action picks a case, and a case either finishes with its
	 * own return or breaks out to the MenuScreen.showForm call at the bottom.
	 */
	public final void processEvent(Command command) {
		try {
			if (drawState == STATE_CHAT) {
				Screen2 visibleScreen = getVisibleScreen();
				Screen2 sourceScreen = command.source;
				// Read once on entry so every branch sees the channel of the contact that was
				// current when the command arrived, or null if that contact has none.
				ChatScreen channel = currentChat.hasChat() ? currentChat.getChat() : null;
				// Kept as a short so cases that share a label, such as 1 and 220 or 12, 189, 190
				// and 217, can tell which action fired.
				short action = command.action;

				switch (command.action) {
				case 0:
					// screenId 5 with form data 4 wipes the stored login; any other screenId just returns
					// to the visibleScreen's parent screen.
					switch (command.screenId) {
					case 5:
						if (((Integer) sourceScreen.data).intValue() == 4) {
							// Session key, password, user name and keyBytes are all cleared before
							// buildScreen(0, true), so the rebuilt first screen starts without any
							// login data.
							MXit.sessionToken = "";
							MXit.setPassword("");
							MXit.setLogin("");
							this.key = null;
							buildScreen(0, true);
							return;
						}
						pushScreen(visibleScreen.parent);
						return;

					default:
						pushScreen(visibleScreen.parent);
						return;
					}

				case 1:
				case 220:
					// Action 1 dismisses, while action 220 shares this label but goes through
					// handleBack instead.
					if (action == 1) {
						dismiss();
						return;
					}
					handleBack();
					return;

				case 2:
					switch (command.screenId) {
					case 59:
						pushScreen(sourceScreen);
						return;

					case 17:
						pushScreen(mainForm);
						return;

					case 16:
						handleBack();
						return;

					case 48:
						pushScreen(channel);
						return;

					case 55:
						// Applies the choice group at form item 3 before reopening the choice
						// screen on the same form; action 129 does the same on the parent with the
						// flag set to true.
						ChoiceHelper.apply((ChoiceGroup) visibleScreen.getFormItem(3));
						ChoiceHelper.open(sourceScreen, false);
						return;

					case 77: {
						// The opt-in box is item 0 of the choice group at form item 3; settings
						// are saved only when its state differs from MXit.optInAccepted, and
						// startOptIn runs either way.
						ChoiceGroup optInGroup = (ChoiceGroup) visibleScreen.getFormItem(3);
						if (optInGroup != null) {
							boolean accepted = optInGroup.isSelected(0);
							if (accepted != MXit.optInAccepted) {
								MXit.optInAccepted = accepted;
								MXit.saveSettings();
							}
						}
						MXit.startOptIn(null);
						return;
					}

					default:
						return;
					}

				case 3:
					// Forms of kind 1 or 10 are never pushed themselves; their parent is shown in
					// their place.
					pushScreen(sourceScreen.type != 1 && sourceScreen.type != 10 ? sourceScreen : sourceScreen.parent);
					return;

				case 4:
					switch (command.screenId) {
					case 1: {
						// OK on the "update" notice: the room of the first queued invitation is joined.
						Contact room = (Contact) eventQueue.firstElement();
						dequeue();
						pushScreen(mainForm);
						network.sendInvite(room);
						return;
					}

					case 5:
						processForm(command);
						return;

					case 6:
						// Sets the shared busy flag before handing the job and the current account
						// name to network.sendRegistration.
						// That name is the full name the details form (form 4) set on the profile.
						ConnectionWorker.setEnabled(true);
						network.sendRegistration(150000, MXit.profile.fullName);
						return;

					case 8: {
						// The payload is the account index, and menu items 1 and 3 hold the name
						// and password; both must be non-empty, so a name with an empty password
						// shows string 1144 and the form stays open.
						int accountIndex = ((Integer) command.payload).intValue();
						MenuScreen accountForm = (MenuScreen) visibleScreen;
						String accountName = accountForm.getItem(1).getText();
						String password = accountForm.getItem(3).getText();
						if (!"".equals(accountName) && !"".equals(password)) {
							MXit.setAccountName(accountIndex, accountName);
							MXit.setAccountPassword(accountIndex, password);
							network.registerAccount(accountName, password, "", Contact.accountFor(accountIndex), accountIndex);
							pushScreen(accountForm.parent);
							return;
						}
						displayMessage(MXit.getString(1144), visibleScreen, false, null, true, 1);
						return;
					}

					case 11: {
						// The group name comes from field 231; when validateName rejects it,
						// nothing is added and the form stays on screen.
						String groupName = visibleScreen.getFieldText(231);
						if (validateName(groupName)) {
							Contact group = new Contact(getChosenCategory(visibleScreen), groupName);
							Contact.add(group, true);
							// Flags that the contact list must be redrawn before main form is
							// shown again; the same markPending(4) follows most changes to the
							// list.
							markPending(4);
							pushScreen(mainForm);
						}
						return;
					}

					case 15: {
						MenuScreen form = (MenuScreen) visibleScreen;
						String errorText = null;
						// visibleScreen.data holds the index of the account type chosen for the new
						// contact.
						int accountType = ((Integer) visibleScreen.data).intValue();
						String addedNumber = form.getItem(0).getText();

						boolean numberNormalised = false;
						// For accountType 0 the number is normalised when option 136 is selected or the
						// number is not a short code; a null from normaliseLogin keeps the number
						// as typed.
						if (accountType == 0) {
							int selection = form.isSelected(136) ? 0 : 1;
							if (selection == 0 || !MXit.isShortCode(addedNumber)) {
								numberNormalised = true;
								String normalised = normaliseLogin(addedNumber);
								addedNumber = (normalised != null) ? normalised : addedNumber;
							}
						}

						// The display name typed by the user, read from the field whose id
						// Contact.fieldIdFor(0, 9) gives.
						String displayName = form.getFieldText(Contact.fieldIdFor(0, 9));

						// The checks run in order and the first failure sets errorText to an
						// error text: too short for Contact.getLimit(accountType, 2) unless a short code
						// gives string 1039, an invalid normalised number gives 1023, and a name
						// under two characters gives 1022; for example, a valid number with name
						// "A" ends with the 1022 text.
						if (!MXit.isShortCode(addedNumber) && addedNumber.length() < Contact.getLimit(accountType, 2)) {
							errorText = MXit.getString(1039) + Contact.getLimit(accountType, 2);
						}
						else if (accountType == 0 && numberNormalised && !MXit.isValidNumber(addedNumber)) {
							// The sample in the message is the country prefix followed by a fixed
							// digit string, showing the expected number layout.
							errorText = formatText(1023, MXit.getDialPrefix() + "123456789");
						}
						else if (displayName.length() < 2) {
							errorText = formatText(1022, Integer.toString(2));
						}
						// errorText is still null here when every check passed.
						if (errorText == null) {
							String groupName = getChosenGroup(visibleScreen);
							// With no group chosen the alert category comes from getChosenCategory; otherwise
							// it is the alertCategory of the group found by that text.
							Contact contact = new Contact(
								groupName.equals("") ? getChosenCategory(visibleScreen) : Contact.findGroup(groupName).alertCategory,
								groupName,
								addedNumber,
								displayName,
								0,
								Contact.accountFor(accountType),
								null);
							// For accountType 3, an address without '@' gets a fixed domain suffix
							// appended before it is sent.
							if (accountType == 3) {
								int atPos = contact.address.indexOf('@');
								if (atPos == -1) {
									contact.address = contact.address + "@gmail.com";
								}
							}
							// Field 441 supplies the second argument of the add request.
							network.addContact(contact, visibleScreen.getFieldText(441));
							return;
						}
						// On a failed check the error text is shown and no contact is created.
						showMessageTextQuiet(errorText, null);
						return;
					}

					case 36: {
						// Works on a copy of the channel's last payload so the original chat entry
						// is untouched; the old recipient becomes the sender and the contact
						// picked in the menu becomes the new recipient.
						ContactData forwarded = ((ContactData) channel.getLastCommand().payload).copy();
						forwarded.sender = forwarded.recipient;
						forwarded.recipient = (Contact) ((MenuScreen) visibleScreen).getSelectedItem().value;
						collectRecipients(forwarded);
						ConnectionWorker.forward(forwarded, forwarded.recipient);
						pushScreen(visibleScreen.parent);
						return;
					}

					case 46: {
						Contact target;
						// System contact 8192 must exist; without it message 1026 is shown on the
						// channel and nothing is uploaded.
						if ((target = Contact.getSystemContact(Contact.FLAG_BROADCAST)) == null) {
							showMessageByIdQuiet(1026, channel);
						}
						else {
							// visibleScreen.data holds the message limit passed to Callback.collect and
							// Callback.merge, which together build the content to upload.
							int messageLimit = ((Integer) visibleScreen.data).intValue();
							Vector messages = Callback.collect(messageLimit, currentChat);
							ContactData mxmFile = new ContactData(Callback.merge(messages, messageLimit, ""));
							mxmFile.recipient = target;
							mxmFile.sender = currentChat;
							mxmFile.fileName = visibleScreen.getFieldText(413);
							// An invalid file name from field 413 shows message 1136 and returns
							// without clearing visibleScreen.data.
							if (MXit.isInvalidFileName(mxmFile.fileName)) {
								showMessageById(1136, visibleScreen, false);
								return;
							}
							// An empty name is replaced by the chat name plus a time stamp and the
							// letters mxm.
							if ("".equals(mxmFile.fileName)) {
								mxmFile.fileName = currentChat.name + MXit.timeStamp() + "mxm";
							}
							// The file counter is bumped and saved before the upload starts,
							// whether or not the upload succeeds.
							MXit.fileCounter++;
							MXit.saveSettings();
							// Any name that does not already end in ".mxm" gets that suffix
							// appended.
							if (!mxmFile.fileName.endsWith(".mxm")) {
								mxmFile.fileName = mxmFile.fileName + ".mxm";
							}
							mxmFile.description = visibleScreen.getFieldText(324);
							// Only a successful upload switches to the channel; on failure the
							// form stays visible.
							if (ConnectionWorker.upload(mxmFile)) {
								pushScreen(channel);
							}
						}
						// Reached both after the upload attempt and when the system contact is
						// missing, so the form data is dropped on either path.
						visibleScreen.data = null;
						return;
					}

					case 53: {
						boolean changed = false;
						Contact edited = (Contact) visibleScreen.data;
						// The alert category is taken from the form before branching, so both group and
						// contact edits store it.
						edited.alertCategory = getChosenCategory(visibleScreen);

						// For a group, a valid new name from field 232 is applied to every member,
						// and the create request goes out only when the member list is non-empty.
						if (edited.isGroup()) {
							Contact.refreshGroup(edited);
							String groupName = visibleScreen.getFieldText(232);
							if (validateName(groupName)) {
								Vector groupMembers = Contact.getGroupMembers(currentChat.group);
								setGroupName(currentChat, groupMembers, groupName);
								if (!groupMembers.isEmpty()) {
									network.sendGroupRename(currentChat, groupName, groupMembers);
								}
								markPending(4);
							}
						}
						else if (!edited.isLocked()) {
							// For an unlocked contact the trimmed name field is read, and
							// ensureGroup runs on it before the group text is chosen.
							String newName = ((MenuScreen) visibleScreen).getFieldText(Contact.fieldIdFor(0, 9)).trim();
							Contact.ensureGroup(newName);
							// Fixed-group types keep their current group; others take the group
							// text from the form.
							String newGroup = Contact.isFixedGroup(edited.type) ?
								edited.group : getChosenGroup(visibleScreen);
							// changed records whether the name or group really changed, so
							// an unchanged form sends no update.
							if (!edited.name.equals(newName)) {
								changed = true;
								edited.name = newName;
							}
							if (!edited.group.equals(newGroup)) {
								changed = true;
								edited.group = newGroup;
							}

							if (edited.hasChat()) {
								edited.getChat().title = newName;
							}

							// A contact in state -2 is sent an invite instead of an update, and
							// stale records are removed afterwards.
							if (edited.presence == -2) {
								network.sendInvite(edited);
								dequeue();
							}
							else if (changed) {
								markPending(4);
								network.updateContact(edited);
							}
						}

						// Runs even for locked contacts, so the form always closes and settings
						// are always saved.
						pushScreen(mainForm);
						MXit.saveSettings();
						return;
					}

					case 56:
						showNotice(visibleScreen, MXit.getString(1047), new Command(343, 4, 3, (short) 118));
						return;

					case 61:
					case 62: {
						String sharedKey = readSharedKey(currentChat, command);
						if (command.screenId == 61) {
							// screenId 61 sends the input text in the contact's encryptionMode with bit
							// 0x10 set; screenId 62 decrypts and shows the Callback in the
							// payload.
							sendInputText(0x10 | currentChat.encryptionMode, sharedKey);
							return;
						}
						showDecryptedMessage((Callback) command.payload, sharedKey);
						return;
					}

					case 63:
						try {
							// Any exception while filling or showing the pending item clears the
							// contact's pending state and shows message 1120 instead.
							ContactData pending = (ContactData) command.payload;
							pending.decrypt(readSharedKey(currentChat, command));
							pending.show(visibleScreen);
							return;
						}
						catch (Exception e) {
							currentChat.forgetKey();
							showMessageById(1120, visibleScreen, false);
							return;
						}

					case 71:
						pollLock();
						return;

					case 74:
						sendStatusUpdate((Contact) null, sourceScreen);
						return;

					case 95:
						ChoiceHelper.handle(command);
						return;

					case 96:
						// Field 629 holds the profile note; it is saved before going back.
						MXit.profileNote = visibleScreen.getFieldText(629);
						MXit.saveSettings();
						pushScreen(visibleScreen.parent);
						return;

					case 100:
						// Field 80 holds the status message; applyPreferences runs before the save
						// so the saved settings include the new state.
						MXit.setStatusMessage(visibleScreen.getFieldText(80));
						sendNotice();
						MXit.saveSettings();
						pushScreen(visibleScreen.parent);
						return;

					case 106: {
						MenuScreen proxyForm = (MenuScreen) visibleScreen;
						// Field 160 is the proxy host, 361 the port, and check box 161 decides
						// direct use.
						MXit.proxyHost = proxyForm.getFieldText(160);
						MXit.proxyPort = proxyForm.getFieldText(361);
						boolean checked = proxyForm.isSelected(161);
						// Direct connection stays true whenever host or port is empty; with both
						// set it is the opposite of box 161, so host "h", port "80" and the box
						// checked gives false.
						MXit.directConnection = MXit.proxyHost.length() != 0 && MXit.proxyPort.length() != 0 ? !checked : true;
						MXit.saveSettings();
						// A reconnect is attempted only when an account server is known, so the
						// new proxy settings take effect at once.
						if (MXit.account.server != null && MXit.account.server.length() > 0) {
							connectTo(MXit.account.server);
						}
						pushScreen(mainForm);
						return;
					}

					case 108:
						// In touch mode with a ContactScreen parent, the entered text goes into
						// that screen's input; otherwise it goes into the ListEntry stored in the
						// form's data.
						if (MXit.touchEnabled && sourceScreen.parent instanceof ContactScreen) {
							((ContactScreen) sourceScreen.parent).setText(sourceScreen.getText());
						}
						else {
							((ListEntry) sourceScreen.data).setText(sourceScreen.getText());
						}
						pushScreen(sourceScreen.parent);
						return;

					case 124: {
						// Form item 5 is a DateField whose date is formatted with style 1 into the
						// list entry.
						DateField field = (DateField) sourceScreen.getFormItem(5);
						((ListEntry) sourceScreen.data).setText(MXit.formatDate(field.getDate(), 1, false));
						pushScreen(sourceScreen.parent);
						return;
					}

					case 125: {
						// Form item 1 is a Gauge whose value is merged into the entry's text by
						// formatLevel.
						ListEntry entry = (ListEntry) sourceScreen.data;
						Gauge gauge = (Gauge) sourceScreen.getFormItem(1);
						entry.setText(MXit.formatGaugeLabel(entry.getText(), gauge.getValue()));
						pushScreen(sourceScreen.parent);
						// The payload holds a follow-up command that runs on this form after going
						// back, unless its action equals that of Command.NONE.
						Command next = (Command) command.payload;
						if (next.action != Command.NONE.action) {
							sourceScreen.handleCommand(next);
						}
						return;
					}

					default:
						return;
					}

				case 5:
					pushScreen(sourceScreen.parent);
					return;

				case 7:
					pushScreen((MenuScreen) command.payload);
					return;

				case 9:
					openForm(sourceScreen);
					return;

				case 10:
				case 20:
					AppControl.quit();
					return;

				case 11:
					// A Contact payload becomes the current chat before the block check, so later
					// actions act on it.
					if (command.payload instanceof Contact) {
						currentChat = (Contact) command.payload;
					}
					// Contacts that need a shared key get prompt 61 instead of the text being sent.
					if (currentChat.requiresSharedKey()) {
						openPrompt(sourceScreen, 61, null);
						return;
					}
					sendInputText(currentChat.encryptionMode, currentChat.sharedKey);
					return;

				case 12:
				case 189:
				case 190:
				case 217: {
					// Set by branches that change saved settings, so saveSettings runs once after
					// the inner switch.
					boolean save = false;
					MenuScreen form = (MenuScreen) visibleScreen;
					// The form id picks which settings form this entry change belongs to.
					switch (sourceScreen.screenId) {
					case 5: {
						int formType;
						// Login forms with data 2 or 4 do nothing here.
						if ((formType = ((Integer) form.data).intValue()) != 2 && formType != 4) {
							if (action == 12 && !(command.entry.value instanceof Contact)) {
								ListEntry entry = command.entry;
								// Action 12 derives rememberLevel from check boxes 284 and 285:
								// 284 checked gives 2 and 285 alone gives 1.
								if (entry.getText().equals(MXit.getString(284))) {
									if (form.isSelected(284)) {
										rememberLevel = 2;
									}
									else if (form.isSelected(285)) {
										rememberLevel = 1;
									}
								}
								else if (form.isSelected(285)) {
									rememberLevel = 1;
									if (form.isSelected(284)) {
										rememberLevel = 2;
									}
								}
								else {
									rememberLevel = 0;
								}
								// For form data 6 the level is written into the accounts vector,
								// which holds five slots per account with slot 3 for this level;
								// account index 2 writes position 13.
								if (form.data != null && ((Integer) form.data).intValue() == 6) {
									if (MXit.getLogin().equals("") || loginPassword.equals("")) {
										loginPassword = form.getFieldText(243);
									}
									if (!form.isSelected(285)) {
										MXit.setStoredPassword("");
									}
									// Removing then inserting at the same position replaces the
									// slot without shifting the other accounts' slots.
									MXit.accounts.removeElementAt(MXit.accountIndex * 5 + 3);
									MXit.accounts.insertElementAt(new Integer(rememberLevel), MXit.accountIndex * 5 + 3);
									MXit.saveAccounts();
								}
								else {
									// Otherwise the password comes from field 243 when the data is
									// 1 and from 242 in every other case, and the user from field
									// 638.
									loginPassword = form.getFieldText(((Integer) form.data).intValue() == 1 ? 243 : 242);
									loginName = form.getFieldText(638);
									// The code field 57 is read only when there is no saved
									// password.
									if (MXit.getStoredPassword().equals("")) {
										activationCode = form.getItem(form.indexOf(57)).getText();
									}
								}
							}
							else {
								// Actions 189, 190 and 217 pick an account from a list: the
								// password is cleared and the user and account index come from the
								// entry's Contact.
								loginPassword = "";
								ListEntry entry = command.entry;
								if (entry.value instanceof Contact) {
									loginName = ((Contact) entry.value).name;
									MXit.accountIndex = entry.index;
									// The form shows the picked account's own stored password.
									MXit.setStoredPassword(((Contact) entry.value).passwords[0]);
								}
							}
							if (((Integer) form.data).intValue() != 4) {
								Screen2 parent = form.parent;
								// The next screen's type is the form's data, and it takes over the
								// old form's parent so going back still reaches the screen the old
								// form came from.
								MenuScreen next = (MenuScreen) buildScreen(((Integer) form.data).intValue(), false);
								next.parent = parent;
								pushScreen(next);
							}
						}
						break;
					}

					case 15: {
						// Choice field 97 equal to string 136 gives the selected entry style 2;
						// any other choice gives style 0.
						String choice = visibleScreen.getFieldText(97);
						int selected = form.getSelectedIndex();
						ListEntry entry = form.getItem(form.toItemIndex(selected));
						if (choice != null && MXit.getString(136).equals(choice)) {
							entry.setStyle(2);
						}
						else {
							entry.setStyle(0);
						}
						entry.refresh();
						break;
					}

					case 20: {
						ListEntry entry = form.getSelectedItem();
						// Toggling flips entry flag 16 and mirrors it into the contact's muted
						// field; markPending gets 4 when muted and 8 when not.
						if (entry.isLink()) {
							entry.setFlag(!entry.isExpanded(), 16);
							MXit.saveSettings();
							((Contact) entry.value).muted = entry.isExpanded();
							// The open state of the group, which refreshView reads back.
							((Contact) entry.value).expanded = entry.isExpanded();
							markPending(entry.isExpanded() ? 4 : 8);
							// Returns early, so the shared save and refreshView at the end of this
							// case are skipped.
							return;
						}
						break;
					}

					case 22: {
						// Check box 636 on the last form in history enables alerts; turning it off
						// sends a settings message built by appendSettings with 14 instead of
						// calling enableAlerts.
						boolean enabled = ((MenuScreen) screenStack.lastElement()).isSelected(636);
						if (enabled != MXit.alertsEnabled) {
							MXit.alertsEnabled = enabled;
							MXit.saveSettings();
							if (MXit.alertsEnabled) {
								MXit.enableAlerts(true);
								break;
							}
							StringBuffer buffer = new StringBuffer();
							appendField(buffer, "", 14);
							network.sendCommand(buffer.toString(), null);
						}
						break;
					}

					case 23: {
						ListEntry entry = form.getSelectedItem();
						// The entry id picks which option changed, and its check box state is read
						// under that same id.
						short id = (short) entry.id;
						boolean checked = form.isSelected(id);
						switch (id) {
						// Entry 83 is unchecked straight away; checking it asks for confirmation
						// with action 192, which re-checks it and enables backup, while unchecking
						// disables backup at once.
						case 83:
							entry.setChecked(false);
							if (checked) {
								showNotice(form, MXit.getString(157), new Command(3, (short) 192));
								break;
							}
							MXit.backupEnabled = false;
							break;
						case 84:
							MXit.altIcons = checked;
							// The icon resource is reloaded so the new icon set shows without a
							// restart.
							Resource.get(2, 0).reload();
							break;
						case 126:
							showTextBox(false);
							break;
						case 129:
							MXit.carouselEnabled = checked;
							refreshHistory();
							break;
						case 131:
							MXit.showClock = checked;
							rebuildLayout();
							break;
						case 151:
						case 152:
						case 153:
							// Ids 151 to 153 map to list modes 0 to 2, so 152 gives mode 1.
							MXit.avatarMode = id - 151;
							markPending(4);
							break;
						case 280:
						case 281:
						case 282:
							// Entries 280 to 282 carry their Font as the entry value.
							setFont((Font) entry.value);
							break;
						case 283:
							MXit.vibrateEnabled = checked;
							break;
						case 393:
							MXit.orderMode = 0;
							break;
						case 394:
							MXit.orderMode = 1;
							break;
						case 448:
							if (MXit.touchSupported) {
								MXit.touchEnabled = checked;
							}
							break;
						default:
							break;
						}
						// Every entry on this form leads to a settings save, even one with an
						// unknown id.
						save = true;
						break;
					}

					case 26: {
						MenuScreen topForm = getCurrentForm();
						// Entry 303 resets data, 44 sets auto-login, and only 43 (keep alive) goes
						// through the shared save.
						if (command.entry.id == 303) {
							MXit.toggleHashOption();
							break;
						}
						if (command.entry.id == 44) {
							MXit.setAutoLogin(topForm.isSelected(44));
							break;
						}
						if (command.entry.id == 43) {
							MXit.keepAlive = topForm.isSelected(43);
							save = true;
						}
						break;
					}

					case 29: {
						// Check box 224 on the last form in history sets hideOffline, and the list
						// is redrawn only when it changed.
						boolean hideOffline = ((MenuScreen) screenStack.lastElement()).isSelected(224);
						if (hideOffline != MXit.hideOffline) {
							MXit.hideOffline = hideOffline;
							MXit.saveSettings();
							markPending(4);
						}
						break;
					}

					case 43: {
						// Each option is compared with the stored value and only a change triggers
						// its side effect and a save: 364 theme, 900 connection type with a
						// network reconfigure, 133 compact mode, 370 idle timeout.
						int theme = form.getOption(364).index;
						if (theme != MXit.themeIndex) {
							MXit.themeIndex = theme;
							setPresence(theme == 0 ? 1 : theme == 1 ? 2 : 4);
							save = true;
						}
						int connectionType = form.getOption(900).index;
						if (connectionType != MXit.account.connectionType) {
							MXit.account.connectionType = connectionType;
							network.reconfigure();
							save = true;
						}
						boolean compact = form.isSelected(133);
						if (MXit.compactMode != compact) {
							MXit.compactMode = compact;
							save = true;
						}
						int idleTimeout = form.getOption(370).id;
						if (idleTimeout != MXit.idleTimeout) {
							MXit.idleTimeout = idleTimeout;
							save = true;
						}
						break;
					}

					case 56: {
						MenuScreen wallpaperForm = (MenuScreen) command.source;
						// Option 347 is the wallpaper index; showPanel repaints with the new
						// choice.
						int wallpaper = wallpaperForm.getOption(347).index;
						if (wallpaper != MXit.wallpaperIndex) {
							MXit.wallpaperIndex = wallpaper;
							showPanel(wallpaperForm);
							save = true;
						}
						break;
					}

					case 64: {
						boolean accountsChanged = false;
						// Checking remember-password (284) also checks remember-user (285) and
						// stores the current password; unchecking remember-user clears the saved
						// password and unchecks 284.
						if (MXit.credentialsEnabled) {
							ListEntry entry = command.entry;
							if (entry.getText().equals(MXit.getString(284))) {
								accountsChanged = true;
								if (MXit.rememberPassword = form.isSelected(284)) {
									MXit.rememberUser = true;
									form.findItem(285).setChecked(true);
									MXit.setStoredPassword(MXit.getPassword());
								}
							}
							else if (entry.getText().equals(MXit.getString(285))) {
								accountsChanged = true;
								if (!(MXit.rememberUser = form.isSelected(285))) {
									MXit.setStoredPassword("");
									if (MXit.rememberPassword) {
										MXit.rememberPassword = false;
										form.findItem(284).setChecked(false);
									}
								}
							}
							// Both flags set give level 2, user alone gives 1, and neither gives
							// 0.
							if (MXit.rememberPassword && MXit.rememberUser) {
								rememberLevel = 2;
							}
							else if (!MXit.rememberPassword && MXit.rememberUser) {
								rememberLevel = 1;
							}
							else if (!MXit.rememberPassword && !MXit.rememberUser) {
								rememberLevel = 0;
							}
							// Here the level slot is found as three past the account's address in
							// the accounts vector.
							int position = MXit.accounts.indexOf(MXit.account.address) + 3;
							MXit.accounts.removeElementAt(position);
							MXit.accounts.insertElementAt(new Integer(rememberLevel), position);
						}
						// Login attempts reset on every change to this form.
						MXit.loginAttempts = 0;
						int loginMode = form.getOption(387).index;
						if (MXit.loginMode != loginMode) {
							accountsChanged = true;
							MXit.loginMode = loginMode;
							MXit.loginModeChanged = true;
							// Slot 4 of the current account's five slots holds the login mode.
							MXit.accounts.removeElementAt(MXit.accountIndex * 5 + 4);
							MXit.accounts.insertElementAt(new Integer(loginMode), MXit.accountIndex * 5 + 4);
						}
						if (!MXit.loggedIn) {
							MXit.connect();
						}
						// Profile and accounts are saved only when a remember flag or the login
						// mode changed.
						if (accountsChanged) {
							MXit.saveState();
							MXit.saveAccounts();
						}
						updateLogin();
						break;
					}

					case 100: {
						ListEntry entry = form.getSelectedItem();
						// Copies the chosen entry's label into item 1.
						form.getItem(1).setText(entry.label);
						break;
					}

					case 106: {
						String host = form.getFieldText(160);
						String port = form.getFieldText(361);
						// With both host and port empty, direct-connection box 161 is forced off.
						if (host.equals("") && port.equals("") && form.isSelected(161)) {
							form.findItem(161).setChecked(false);
						}
						break;
					}

					case 109:
					case 110:
					case 111:
						// Entry 395 sets the notify sound and 42 the notify vibration, each for
						// the entry's index.
						if (command.entry.id == 395) {
							MXit.setNotifySound(command.entry.index, command.entry.isChecked());
							break;
						}
						if (command.entry.id == 42) {
							MXit.setNotifyVibrate(command.entry.index, command.entry.isChecked());
						}
						break;

					case 112:
					case 113:
					case 114:
					case 115:
					case 116:
					case 117:
					case 118:
					case 119:
					case 120:
					case 121:
					case 122:
					case 123: {
						// These forms carry an int pair in their data: category first, event
						// second.
						MenuScreen alertForm = (MenuScreen) sourceScreen;
						int category = ((int[]) alertForm.data)[0];
						int event = ((int[]) alertForm.data)[1];
						ListEntry entry = alertForm.getSelectedItem();
						if (entry != null) {
							// Entry 308 switches the alert on or off, with a 500 vibration as
							// feedback when enabled; any other entry sets the tone from option
							// 307.
							if (entry.id == 308) {
								boolean enabled = entry.isChecked();
								MXit.setAlert(category, event, enabled);
								if (enabled) {
									MXit.vibrate(500);
								}
								break;
							}
							int tone = alertForm.getOption(307).id;
							MXit.setAlertTone(category, event, tone);
							// Tone 0 means none; other tones are 1-based, so tone 3 plays
							// tones[2].
							if (tone != 0) {
								MXit.playTone(MXit.tones[tone - 1]);
							}
							pushScreen(sourceScreen);
						}
						break;
					}

					default:
						break;
					}
					// One save covers every branch above that set save.
					if (save) {
						MXit.saveSettings();
					}
					refreshView();
					return;
				}

				case 13:
					// A contact in state -2 is queued with enqueue; a non-group contact has its
					// channel refreshed and markPending(2) set.
					currentChat.setActive(false);
					if (currentChat.presence == -2) {
						if (contactPromptShown) {
							contactPromptShown = false;
						}
						enqueue(currentChat);
						return;
					}
					if (!currentChat.isGroup()) {
						currentChat.getChat().refresh();
						markPending(2);
						return;
					}
					return;

				case 15:
					return;

				case 16:
					// Action 16 rebuilds screen type 2.
					buildScreen(2, true);
					return;

				case 18:
					network.addContact(currentChat, "");
					eventQueue.removeElement(currentChat);
					return;

				case 19:
					// The waiting screen with text 120 is shown before the profile request goes
					// out.
					showMessage(120, mainForm);
					network.requestProfile(MXit.profile);
					return;

				case 22: {
					MenuScreen accountForm = (MenuScreen) visibleScreen;
					ListEntry selectedItem = accountForm.getSelectedItem();
					// The selected entry's index names the account type to remove; its contacts go
					// first, and the list is redrawn only if that changed something.
					int accountType = selectedItem.index;
					Contact.removeAccount(Contact.accountFor(accountType));
					if (Contact.isModified()) markPending(4);

					MXit.setRegistered(accountType, false);
					MXit.setAccountName(accountType, "");
					MXit.setAccountPassword(accountType, "");
					MenuScreen.reload(162);
					// Unregister runs after the local name and password are cleared and form 162
					// is opened.
					network.unregister(MXit.getAccountUser(accountType), Contact.accountFor(accountType), accountType);
					return;
				}

				case 24: {
					// The first contact in eventQueue is removed locally and the list shown before
					// the remove request goes to the network; action 193 does the same with a
					// block request.
					Contact queued = (Contact) eventQueue.firstElement();
					dequeue();
					Contact.remove(Contact.find(queued.address));
					pushScreen(mainForm);
					network.sendDelete(queued);
					return;
				}

				// Selecting row 0 clears the group; any other row sets the group to that row's
				// label.
				case 25:
					currentChat.group = ((MenuScreen) visibleScreen).getSelectedIndex() == 0 ? ""
						: ((MenuScreen) visibleScreen).getSelectedItem().label;
					pushScreen(mainForm);
					network.updateContact(currentChat);
					return;

				case 26:
					// Credentials are cleared and rememberLevel reset to 2; logout and
					// resetSession run only when more than one account is stored.
					loginName = "";
					MXit.setLogin("");
					loginPassword = "";
					MXit.setPassword("");
					rememberLevel = 2;
					if (currentForm != null) {
						currentForm.close();
					}
					if (MXit.isMultiAccount()) {
						MXit.logout();
						resetSession();
					}
					buildScreen(0, true);
					return;

				case 27:
					// The form's data is the ChatEvent to send before going back.
					network.enqueue((ChatEvent) sourceScreen.data);
					pushScreen(sourceScreen.parent);
					return;

				// These actions only need a form; they break out so MenuScreen.showForm runs with
				// the action and command.
				case 28:
				case 46:
				case 47:
				case 64:
				case 70:
				case 71:
				case 74:
				case 91:
				case 92:
				case 107:
				case 109:
				case 111:
				case 132:
				case 139:
				case 140:
				case 141:
				case 144:
				case 145:
				case 146:
				case 150:
				case 151:
				case 152:
				case 153:
				case 156:
				case 157:
				case 158:
				case 162:
				case 163:
				case 164:
				case 173:
				case 174:
				case 178:
				case 182:
				case 194:
				case 215:
				case 219:
				case 223:
					break;

				case 29:
					// The visible screen replaces the source so the router works on what is on
					// screen; actions 45, 50, 51 and 63 do the same.
					command.source = getVisibleScreen();
					EventRouter.route(command);
					return;

				case 30:
				case 197: {
					boolean close = true;
					// A ContactAction keeps the form open when execute returns true, because close
					// is its negation.
					if (command.payload instanceof ContactAction) {
						close = !((ContactAction) command.payload).execute(currentChat);
					}
					else {
						// A String payload is sent as a message: a pending channel flushes instead
						// of adding a local line, and the method returns without changing screens.
						if (command.payload instanceof String) {
							String text = (String) command.payload;
							if (channel.hasPending()) {
								channel.flushPending();
							}
							else {
								channel.addMessage(currentChat, text, 1);
							}
							ConnectionWorker.sendMessage(currentChat, text, 1, currentChat.sharedKey, currentChat.encryptionMode);
							return;
						}
						if (command.payload instanceof ChatEvent) {
							displayMessageList(command);
						}
						else if (command.payload instanceof ExtensionApp) {
							// An ExtensionApp's activate result decides whether the form closes.
							close = ((ExtensionApp) command.payload).activate();
						}
					}
					if (close) {
						pushScreen(sourceScreen);
						return;
					}
					return;
				}

				case 40:
				case 73:
				case 88: {
					// Text is inserted at the cursor, or at the end when the cursor is 0 or less;
					// a cursor of 0 in "hi" inserts at position 2.
					int insertAt = currentScreen.getCursor();
					if (insertAt <= 0) {
						insertAt = currentScreen.getLength();
					}
					if (action == 88) {
						CacheFrame emoticon = (CacheFrame) command.entry.value;
						currentScreen.insert(emoticon.code, insertAt);
						// An emoticon's icon id is recorded the first time its code is used and
						// never overwritten.
						if (CachePage.usage.get(emoticon.code) == null) {
							CachePage.usage.put(
								emoticon.code,
								new Integer(command.entry.getIconId()));
						}
					}
					else {
						// Other actions insert ":@" followed by the entry's index.
						currentScreen.insert(":@" + command.entry.index, insertAt);
					}
					pushScreen(currentScreen);
					return;
				}

				case 44: {
					Contact target;
					// Forwarding needs system contact 8192; without it message 1026 is shown.
					if ((target = Contact.getSystemContact(Contact.FLAG_BROADCAST)) == null) {
						showMessageByIdQuiet(1026, sourceScreen);
						return;
					}
					ContactData data;
					// A ContactData payload is copied as is; otherwise the source form's data is
					// copied and the current chat's channel is shown first.
					if (command.payload instanceof ContactData) {
						data = ((ContactData) command.payload).copy();
					}
					else {
						data = ((ContactData) command.source.data).copy();
						pushScreen(currentChat.getChat());
					}
					data.sender = data.recipient;
					data.recipient = target;
					// An id of -1 takes the upload path; any other id is forwarded to the system
					// contact after collectRecipients.
					if (data.id == -1L) {
						if (ConnectionWorker.upload(data)) {
							pushScreen(channel);
							return;
						}
						return;
					}
					collectRecipients(data);
					ConnectionWorker.forward(data, target);
					return;
				}

				case 45:
					command.source = getVisibleScreen();
					ActionDispatcher.dispatch(command, 1);
					return;

				case 48:
				case 179:
				case 134:
				case 135:
				case 90:
				case 127:
					if (command.payload instanceof ContactData) {
						ContactData fileData = (ContactData) command.payload;
						boolean success = false;
						// Action 179 with backup enabled sends a chunk from offset 0 and leaves
						// success false, so no screen change follows.
						if (action == 179 && MXit.backupEnabled) {
							network.sendChunk(fileData, 0L);
						}
						else {
							success = ConnectionWorker.upload(fileData);
						}
						if (success) pushScreen(mainForm);
						return;
					}
					// Without a ContactData payload, action 179 returns to the parent before the
					// dispatcher handles the command.
					if (action == 179) pushScreen(sourceScreen.parent);
					ActionDispatcher.handle(command);
					return;

				case 50:
					command.source = getVisibleScreen();
					ActionDispatcher.open(command, true);
					return;

				case 51: {
					ContactData fileData = (ContactData) command.payload;
					String fileName = command.source.getFieldText(413);
					// Field 413 overrides the file name only when it is non-empty.
					if (fileName != null && fileName.length() > 0) fileData.fileName = fileName;
					fileData.description = sourceScreen.getFieldText(324);
					fileData.recipient = currentChat;
					command.source = getVisibleScreen();
					if (ConnectionWorker.upload(fileData)) {
						// After upload a group chat returns to the main form and other chats to
						// their channel.
						Screen2 next = currentChat.isGroup() ? mainForm : channel;
						pushScreen(next);
					}
					return;
				}

				case 52:
					// Unlike action 26, logout and resetSession always run here, and screen type 1
					// is built instead of 0.
					MXit.logout();
					resetSession();
					loginName = "";
					loginPassword = "";
					rememberLevel = 2;
					// The form asks for the new account's name and password (the first login of a phone).
					MXit.setLogin("");
					MXit.setPassword("");
					MXit.setRegistered(0, false);
					if (currentForm != null) {
						currentForm.close();
					}
					buildScreen(1, true);
					return;

				case 53: {
					// The confirmation carries the payload and names the first queued contact;
					// confirming arrives as action 193, which blocks that contact.
					Command confirm = new Command(343, 4, 3, (short) 193);
					confirm.payload = command.payload;
					showNotice(visibleScreen, formatText(1007, ((Contact) eventQueue.firstElement()).name), confirm);
					return;
				}

				case 54:
					// Restricted accounts get message 1036; if opt-in is required form 154 is
					// shown first.
					if (MXit.account.restricted) {
						showMessageByIdQuiet(1036, sourceScreen);
						return;
					}
					if (MXit.optInRequired) {
						MenuScreen.showForm(154, command);
						return;
					}
					ChoiceHelper.open(sourceScreen, false);
					return;

				case 57: {
					// Builds one display line with style 110 for the file, then sends its file
					// info with index 0.
					ContactData pendingFile = (ContactData) command.payload;
					pendingFile.lines = new char[][] { pendingFile.recipient.getChat().buildLine(
						110, pendingFile.fileName, 0, pendingFile.getContent(), -1) };
					ConnectionWorker.sendFileInfo(pendingFile.id, 0, pendingFile.text, null, pendingFile.recipient);
					return;
				}

				case 58:
					pushScreen(presenceForm);
					return;

				// The current screen must be a ContactScreen here.
				case 59:
				case 105:
					((ContactScreen) currentScreen).clearAll();
					return;

				case 63:
					command.source = getVisibleScreen();
					ActionDispatcher.dispatch(command, 2);
					return;

				case 65: {
					MenuScreen listForm = (MenuScreen) sourceScreen;
					ListEntry entry = listForm.getSelectedItem();
					entry.setChecked(!entry.isChecked());
					pushScreen(listForm);
					return;
				}

				case 66: {
					// The subMenuItems hold (label, id) pairs followed by one final value passed to the
					// MenuScreen constructor; i steps twice per pass, so subMenuItems {a, b, c, d, f} add
					// options (a, b) and (c, d) and f picks the form.
					if (MXit.subMenus) {
						int last = command.subMenuItems.length - 1;
						// With sub menus, a new sub-options form is built under commandMenu;
						// otherwise commandMenu itself is rebuilt under mainForm.
						subOptionsForm = new MenuScreen(commandMenu, 9, 10, command.subMenuItems[last]);
						subOptionsForm.setBackCommand(Command.BACK);
						subOptionsForm.addCommand(Command.OK);
						if (subOptionsForm.screenId == 22) {
							subOptionsForm.findItem(636).setChecked(MXit.alertsEnabled);
						}
						for (int i = 0; i < last; i++) {
							subOptionsForm.addButtonById(command.subMenuItems[i++], (short) command.subMenuItems[i]);
						}
						// Form 29 drops item 223 unless the protocol version is 1, and item 224
						// shows the current hideOffline value.
						if (subOptionsForm.screenId == 29) {
							if (network.protocolVersion != 1) {
								subOptionsForm.removeItem(223);
							}
							subOptionsForm.findItem(224).setChecked(MXit.hideOffline);
						}
						pushScreen(subOptionsForm);
						return;
					}
					int last = command.subMenuItems.length - 1;
					commandMenu = new MenuScreen(mainForm, 9, 1, command.subMenuItems[last]);
					for (int i = 0; i < last; i++) {
						commandMenu.addButtonById(command.subMenuItems[i++], (short) command.subMenuItems[i]);
					}
					if (commandMenu.screenId == 29) {
						if (network.protocolVersion != 1) {
							commandMenu.removeItem(223);
						}
						commandMenu.findItem(224).setChecked(MXit.hideOffline);
					}
					pushScreen(commandMenu);
					return;
				}

				case 67: {
					// Clears the callback's data and re-renders it before rebuilding the file line
					// and resending its info, here with the content rather than the text field.
					ContactData fileData = (ContactData) command.payload;
					if (fileData != null) {
						Callback callback = Callback.find(fileData);
						if (callback != null) {
							callback.attachment = null;
							Callback.render(callback, false, false, false);
						}
						fileData.lines = new char[][] { fileData.recipient.getChat().buildLine(
							110, fileData.fileName, 0, fileData.getContent(), -1) };
						ConnectionWorker.sendFileInfo(fileData.id, 0, fileData.getContent(), null, fileData.recipient);
						return;
					}
					return;
				}

				case 68: {
					Command confirm = new Command(343, 4, 3, (short) 122);
					confirm.payload = command.payload;
					showNotice(visibleScreen, MXit.getString(1017), confirm);
					return;
				}

				case 69: {
					ContactData data = (ContactData) command.payload;
					// A null payload shows message 1111; otherwise the data describes itself
					// against its recipient's channel.
					showMessageText(data == null ? MXit.getString(1111) : data.describe(data.recipient.getChat()), sourceScreen, false);
					return;
				}

				case 72:
					openPrompt(sourceScreen, 62, command.payload);
					return;

				case 75:
					MXit.launch(new int[] { ((MenuScreen) command.source).getSelectedItem().index, -1, 0 });
					return;

				case 81:
				case 124:
					// currentForm's data is the form type; buildScreen runs only if canOpen allows
					// that type.
					if (canOpen(((Integer) currentForm.data).intValue())) {
						buildScreen(((Integer) currentForm.data).intValue(), true);
						return;
					}
					return;

				case 82:
					// The picker form is attached to the current form before it is shown.
					formatForm.setBackScreen(sourceScreen);
					pushScreen(formatForm);
					return;

				case 83:
					executeCommand(command);
					return;

				case 85: {
					MenuScreen listForm = (MenuScreen) sourceScreen;
					// With exactly two items a message built from the selected label and string
					// 1048 is sent; otherwise confirmation 121 follows, which clears all cached
					// pages and wallpapers.
					if (listForm.getItemCount() == 2) {
						showMessageTextQuiet(listForm.getSelectedItem().label + MXit.getString(1048), sourceScreen);
						return;
					}
					showChatDialog(listForm, MXit.getString(1016), false, false, listForm,
						new Command(343, 4, 3, (short) 121), 3);
					return;
				}

				case 86: {
					MenuScreen listForm = (MenuScreen) sourceScreen;
					String groupName = listForm.getSelectedItem().label;
					// One member sends the message right away, more than one asks for confirmation
					// with action 118, and zero members does nothing.
					if (listForm.memberCount == 1) {
						showMessageTextQuiet(groupName + MXit.getString(1048), sourceScreen);
						return;
					}
					if (listForm.memberCount > 1) {
						Command confirm = new Command(343, 4, 3, (short) 118);
						showChatDialog(listForm, groupName + MXit.getString(1047), false, false, listForm, confirm, 3);
						return;
					}
					return;
				}

				case 93:
					// ".list" is shown locally with type 1 and sent with type 2.
					channel.addMessage(currentChat, ".list", 1);
					channel.refresh();
					// The reply for a room named in memberListRooms becomes member list form 223.
					memberListRooms.addElement(currentChat.address);
					ConnectionWorker.sendMessage(currentChat, ".list", 2, null, 0);
					return;

				case 94:
				case 104: {
					Command confirm = new Command(343, 4, 3, (short) 123);
					// The confirmation text depends on the chat kind: rooms use string 611 with
					// the member count, groups 1008 with the group name, and others 1006;
					// confirming arrives as action 123.
					if (currentChat.isRoom()) {
						showNotice(
							getVisibleScreen(),
							formatText(611, currentChat.name) + " " +
								(currentChat.memberCount() == 0 ? " " :
									" (" + currentChat.memberCount() + MXit.getString(234)),
							confirm);
						return;
					}
					if (currentChat.isGroup()) {
						showNotice(
							getCurrentForm(),
							formatText(1008, currentChat.group),
							confirm);
						return;
					}
					showNotice(mainForm, formatText(1006, currentChat.name) +
						(currentChat.memberCount() == 0 ? " " :
							" (" + currentChat.memberCount() + MXit.getString(234)), confirm);
					return;
				}

				case 95:
					sendStatusUpdate(currentChat, sourceScreen);
					return;

				case 96:
				case 101: {
					// The entry's value is the ContactScreen that receives the label at its
					// cursor.
					ContactScreen inputScreen = (ContactScreen) command.entry.value;
					inputScreen.insert(command.entry.label, inputScreen.getCursor());
					pushScreen(visibleScreen.parent);
					return;
				}

				case 99:
					showNotice(visibleScreen, MXit.getString(1053), new Command(343, 4, 3, (short) 120));
					return;

				case 33:
					// Close chat: its page leaves the carousel (as key #4 does), or the list shows.
					if (historyPanel == null) {
						pushScreen(mainForm);
						return;
					}
					goBack();
					return;

				case 100:
					// Restricted accounts get message 1051; an opt-in not yet accepted shows form
					// 155 first.
					if (MXit.account.restricted) {
						showMessageByIdQuiet(1051, sourceScreen);
						return;
					}
					if (!MXit.optInAccepted) {
						MenuScreen.showForm(155, command);
						return;
					}
					MXit.startOptIn(null);
					return;

				case 106:
					executeCommand(command);
					return;

				case 108:
					// The chosen entry index becomes the channel mode.
					channel.mode = command.entry.index;
					pushScreen(currentScreen);
					return;

				case 110:
					MXit.presence = command.entry.index;
					pushScreen(sourceScreen.parent);
					MXit.saveSettings();
					return;

				case 112:
					showInfoScreen();
					return;

				case 113:
					MXit.handle(command.payload);
					return;

				case 114:
					EventRouter.flush();
					return;

				case 115: {
					// Each queued event in the form's data is sent; type 27 events have their
					// recipients collected first.
					Vector events = (Vector) sourceScreen.data;
					for (int i = 0; i < events.size(); i++) {
						ChatEvent event = (ChatEvent) events.elementAt(i);
						if (event.command == 27) {
							collectRecipients((ContactData) event.payload);
						}
						network.enqueue(event);
					}
				}
				// falls through: the sent events are cleared as well
				case 116:
					clearEvents();
					pushScreen(mainForm);
					return;

				case 117:
					pushScreen(sourceScreen.parent);
					// Connect runs first, then the reconnecting flag is set before reconnect is
					// called.
					MXit.connect();
					ConnectionWorker.enabled = true;
					network.reconnect();
					return;

				case 118: {
					MenuScreen parentForm = (MenuScreen) sourceScreen.parent;
					ListEntry entry = parentForm.getSelectedItem();
					// A CachePage entry is released, deleted, removed from the page list and the
					// list saved.
					if (entry.value instanceof CachePage) {
						CachePage page = (CachePage) entry.value;
						CachePage.release(page);
						page.delete();
						CachePage.pages.removeElement(CachePage.find(page.name));
						CachePage.save();
					}
					else {
						int index = entry.index;
						int selected = parentForm.getOption(347).index;
						// Wallpapers are stored three slots each with the file name at base + 1;
						// removing from the highest slot down keeps the lower indexes valid, so
						// index 2 removes slots 8, 7 and 6.
						int base = index * 3;
						MXit.deleteFile((String) MXit.wallpapers.elementAt(base + 1));
						MXit.wallpapers.removeElementAt(base + 2);
						MXit.wallpapers.removeElementAt(base + 1);
						MXit.wallpapers.removeElementAt(base);
						// Deleting the selected wallpaper clears the choice; deleting one before
						// it shifts the stored index down by one so it still names the same
						// wallpaper.
						if (selected == index) {
							MXit.wallpaperIndex = -1;
							showPanel(parentForm);
						}
						else if (selected > index) {
							MXit.wallpaperIndex--;
						}
					}

					MXit.saveSettings();
					MenuScreen.showForm(144, command);
					return;
				}

				case 119:
					ActionDispatcher.open(command, false);
					return;

				case 120:
					// For a group, every member with a channel has its history cleared and the
					// main form is shown; otherwise only the current channel is cleared.
					if (currentChat.isGroup()) {
						Vector members = Contact.getGroupMembers(currentChat.group);
						for (int i = 0; i < members.size(); i++) {
							Contact member = (Contact) members.elementAt(i);
							if (member.hasChat()) member.getChat().clearHistory();
						}
						pushScreen(mainForm);
						return;
					}
					channel.clearHistory();
					pushScreen(channel);
					return;

				case 121:
					CachePage.clearAll();
					// Removes wallpaper triples from the front, deleting each file first, until
					// the vector is empty.
					while (MXit.wallpapers.size() > 0) {
						MXit.deleteFile((String) MXit.wallpapers.elementAt(1));
						MXit.wallpapers.removeElementAt(2);
						MXit.wallpapers.removeElementAt(1);
						MXit.wallpapers.removeElementAt(0);
					}
					if (MXit.wallpaperIndex != -1) {
						MXit.wallpaperIndex = -1;
						showPanel((MenuScreen) sourceScreen);
					}
					MenuScreen.showForm(144, command);
					MXit.saveSettings();
					return;

				case 122: {
					ContactData data = (ContactData) command.payload;
					if (data != null) {
						// The stored data is deleted, a notice with the file name and string 334
						// replaces its chat line, and status 7 is sent for it.
						ContactData.delete(data.id);
						Callback callback = Callback.find(data);
						if (callback != null) {
							callback.attachment = null;
							channel.addNotice(data.fileName + MXit.getString(334),
								Callback.render(callback, true, false, false));
						}
						ConnectionWorker.sendNamedRecord(data.id, 7, "", data.recipient);
					}
					pushScreen(channel);
					return;
				}

				case 123: {
					// Item count and selection are read before the removal so the selection can be
					// fixed afterwards.
					int itemCount = mainForm.getItemCount();
					int selectedIndex = mainForm.getSelectedIndex();
					// History is recorded before the chat is removed or closed.
					if (MXit.carouselEnabled && currentChat.hasChat()) {
						historyPanel.closePage(currentChat.getChat());
					}

					// A group with members sends a leave request; an empty group is just closed.
					if (currentChat.isGroup()) {
						Vector members = Contact.getGroupMembers(currentChat.group);
						if (members.size() > 0) {
							network.sendGroupUpdate(currentChat, false, members);
						}
						else {
							closeChat(currentChat);
						}
					}
					else {
						// Other contacts are deleted remotely, their channel closed, and the local
						// entry removed; a room also loses its entry in roomContacts.
						network.removeContact(currentChat);
						if (currentChat.hasChat()) {
							currentChat.getChat().close();
						}
						Contact.remove(currentChat);
						if (currentChat.isRoom()) {
							int count = roomContacts.size();
							for (int i = 0; i < count; i++) {
								Contact pending = (Contact) roomContacts.elementAt(i);
								if (currentChat.address.equals(pending.address)) {
									roomContacts.removeElementAt(i);
									break;
								}
							}
						}
					}

					// If the last row was removed, the selection moves up one; with 5 rows and row
					// 4 selected it becomes 3, while row 2 stays 2 and so lands on the next
					// contact.
					mainForm.setSelectedIndex((selectedIndex + 1) == itemCount ? selectedIndex - 1
								: selectedIndex);
					currentChat = getSelectedItem();
					refreshMenuState();
					markPending(4);
					refreshView();
					pushScreen(mainForm);
					return;
				}

				case 129:
					ChoiceHelper.apply((ChoiceGroup) visibleScreen.getFormItem(3));
					ChoiceHelper.open(sourceScreen.parent, true);
					return;

				case 137:
					// Setting drawState to 1 makes processEvent ignore commands until it is set to 3
					// again.
					splashIndex = 1;
					drawState = 1;
					return;

				case 159:
					// The first queued contact becomes the payload before showForm runs below.
					command.payload = eventQueue.firstElement();
					break;

				case 160:
					// The country list loads only once: the second record's bytes are split on ';'
					// and field 4 is split on ','.
					if (countryEntries == null) {
						showMessage(77, sourceScreen);
						countryEntries = MXit.split(MXit.split(new String((byte[]) readRecords(true, false, false, false, false)[1]), ';')[4], ',');
					}
					MenuScreen.showForm(147, command);
					return;

				case 161:
					command.payload = eventQueue.firstElement();
					MenuScreen.showForm(157, command);
					return;

				case 165:
				case 166: {
					int index = ((MenuScreen) visibleScreen).getSelectedItem().index;
					// Sends "5" or "4" to the gateway of the chosen index and stores option 10 as
					// 1 or 0 to match.
					ConnectionWorker.sendMessage(Contact.getGateway(index), action == 165 ? "5" : "4", 2, null, 0);
					Contact.setGatewaySetting(index, 10, action == 165 ? 1 : 0);
					MenuScreen.refreshGatewayList();
					return;
				}

				case 175:
				case 176:
				case 177: {
					// Actions 175 to 177 give level 0 to 2, read from option 620 to 622.
					int level = command.action - 175;
					ListEntry entry = ((MenuScreen) visibleScreen).getOption(level + 620);
					if (entry != null && entry.label != null && !entry.label.equals("")) {
						String code = entry.label;
						// screenId 97 picks countries, 98 languages and anything else regions; each
						// entry is "name|code" and matches by the text after '|', so "Name|XY"
						// matches code "XY".
						String[] entries = command.screenId == 97 ? countryEntries : command.screenId == 98 ? languageEntries : regionEntries;
						for (int i = 0; i < entries.length; i++) {
							if (MXit.sameText(entries[i].substring(entries[i].indexOf('|') + 1), code)) {
								Screen2 screen = sourceScreen;
								// Walks up the parents to the first screen whose data is an
								// Integer, which names the screen type to rebuild.
								while (true) {
									if (screen.data instanceof Integer) {
										int formType = ((Integer) screen.data).intValue();
										if (command.screenId == 97) {
											// A changed country reloads its record and takes code,
											// name, languages, label, language, dial prefix,
											// number format, regions and region from fields 6 to
											// 14.
											if (!MXit.sameText(countryCode, code)) {
												countryCode = code;
												languageCode = "";
												countryName = entries[i].substring(0, entries[i].indexOf('|'));
												showMessage(77, sourceScreen);
												Object[] records = readRecords(false, false, false, true, true);
												try {
													String[] fields = MXit.split(new String((byte[]) records[1]), ';');
													countryCode = fields[6];
													countryName = fields[7];
													languageEntries = MXit.split(fields[8], '|');
													MXit.countryLabel = fields[9];
													languageCode = fields[10];
													MXit.dialPrefix = fields[11];
													MXit.numberFormat = fields[12];
													regionEntries = MXit.split(fields[13], '|');
													regionCode = fields[14];
													// Languages count as present when the first entry is
													// non-empty, and in that case form 148 opens instead
													// of a rebuild.
													hasLanguages = !languageEntries[0].equals("");
													MXit.setLogin("");
												}
												catch (Exception e) {
													showMessageById(1137, welcomeScreen, false);
													return;
												}
											}
											if (hasLanguages) {
												MenuScreen.reload(148);
												return;
											}
										}
										else if (command.screenId == 98) {
											// A changed language reloads only the region fields;
											// with regions present form 149 opens.
											if (!MXit.sameText(languageCode, code)) {
												languageCode = code;
												showMessage(77, command.source);
												Object[] records = readRecords(false, false, false, false, true);
												try {
													String[] fields = MXit.split(new String((byte[]) records[1]), ';');
													regionEntries = MXit.split(fields[13], '|');
													regionCode = fields[14];
													hasRegions = !regionEntries[0].equals("");
												}
												catch (Exception e) {
													showMessageById(1137, welcomeScreen, false);
													return;
												}
											}
											if (hasRegions) {
												MenuScreen.reload(149);
												return;
											}
										}
										else {
											regionCode = code;
										}
										buildScreen(formType, true);
										return;
									}
									screen = screen.parent;
								}
							}
						}
						// A code not found in the list returns silently, while an empty selection
						// shows message 1062.
						return;
					}
					showMessageById(1062, sourceScreen, false);
					return;
				}

				case 180:
					// Only acts when backup is enabled.
					if (MXit.backupEnabled) {
						ActionDispatcher.dispatch(command, 5);
						return;
					}
					return;

				case 181:
					MXit.storeAccount(MXit.account, null, false);
					// Stores the account, then drops any session kept for its address.
					if (MXit.sessions.containsKey(MXit.account.address)) {
						MXit.sessions.remove(MXit.account.address);
					}
					instance.pushScreen(visibleScreen);
					return;

				case 183: {
					Contact help = Contact.getSystemContact(Contact.FLAG_HELP);
					// ".help" is sent only if the help contact already has a channel; its channel
					// is shown either way.
					if (help.hasChat()) {
						ConnectionWorker.sendEncrypted(help, ".help", 2);
					}
					pushScreen(help.getChat());
					return;
				}

				case 184: {
					// Lists the keypad shortcuts.
					String prefix = MenuScreen.getNoticePrefix();
					// Each line is the key prefix, "#", a key, this suffix, " - " and its label.
					String suffix = "#??????";
					String text = prefix + "##" + suffix + " - " + MXit.getString(303) + "\n";
					text = text + prefix + "#1" + suffix + " - " + MXit.getString(224) + "\n";
					text = text + prefix + "#2" + suffix + " - " + MXit.getString(364) + "\n";
					text = text + prefix + "#3" + suffix + " - " + MXit.getString(126) + "\n";
					text = text + prefix + "#4" + suffix + " - " + MXit.getString(446) + "\n";
					text = text + prefix + "#6" + suffix + " - " + MXit.getString(131) + "\n";
					text = text + prefix + "#7" + suffix + " - " + MXit.getString(629) + "\n";
					text = text + prefix + "#8" + suffix + " - " + MXit.getString(67) + "\n";
					text = text + prefix + "#9" + suffix + " - " + MXit.getString(21) + "\n";
					text = text + prefix + "#*" + suffix + " - " + MXit.getString(44) + "\n";
					showChatDialog(mainForm, text, false, false, mainForm, null, 2);
					return;
				}

				case 187:
					MenuScreen.showForm(action, command);
					// The form is shown before the current chat's settings are requested.
					network.requestSettings(currentChat);
					return;

				case 191:
					ActionDispatcher.dispatch(command, 6);
					return;

				// Confirms the backup choice from form 23: the parent's selected entry is checked,
				// backup enabled, settings requested and the profile saved.
				case 192:
					((MenuScreen) command.source.parent).getSelectedItem().setChecked(true);
					MXit.backupEnabled = true;
					network.requestSettings(MXit.account);
					sendNotice();
					MXit.saveState();
					pushScreen(command.source.parent);
					return;

				case 193: {
					Contact queued = (Contact) eventQueue.firstElement();
					dequeue();
					Contact.remove(Contact.find(queued.address));
					pushScreen(mainForm);
					network.sendBlock(queued);
					return;
				}

				case 195: {
					// The payload names the extension; only an ExtensionApp is launched, and the
					// form is shown either way.
					Extension extension = Extension.get((String) command.payload);
					if (extension instanceof ExtensionApp) {
						((ExtensionApp) extension).launch();
					}
					pushScreen(sourceScreen);
					return;
				}

				case 196:
					if (command.payload instanceof ExtensionApp) {
						((ExtensionApp) command.payload).finish();
					}
					pushScreen(sourceScreen);
					return;

				case 198:
					// With alerts enabled, a choice dialog offers action 199, which carries the
					// payload, and action 200.
					if (MXit.alertsEnabled) {
						Command accept = new Command(343, 4, 3, (short) 199);
						Command decline = new Command(344, 3, 2, (short) 200);
						accept.payload = command.payload;
						Vector commands = new Vector();
						commands.addElement(accept);
						commands.addElement(decline);
						showChatDialogList(mainForm, MXit.getString(635), false, false, null, commands, 6);
						return;
					}
					return;

				case 199:
					if (MXit.alertsEnabled) {
						// The payload is resolved to a URL before it is opened.
						MXit.openUrl(MXit.resolveUrl((String) command.payload));
						return;
					}
					return;

				case 200:
					MXit.alertPending = false;
					instance.pushScreen(mainForm);
					return;

				case 211: {
					Screen2 volumeScreen = (Screen2) ((ListEntry) command.payload).payload;
					// The gauge value is scaled by ten, so 7 gives volume 70; while muted it is
					// only stored as the saved volume.
					MXit.volume = 10 * ((Gauge) volumeScreen.getFormItem(1)).getValue();
					if (MXit.muted) {
						MXit.savedVolume = MXit.volume;
						return;
					}
					MXit.setVolume(MXit.volume);
					return;
				}

				case 212: {
					Screen2 levelScreen = (Screen2) ((ListEntry) command.payload).payload;
					Gauge gauge = (Gauge) levelScreen.getFormItem(1);
					// The gauge value picks the menu that MenuScreen.levelMenu shows under the parent.
					pushScreen(MenuScreen.levelMenu(sourceScreen.parent, gauge.getValue()));
					return;
				}

				case 216:
					// Row 0 means no user; login options are cleared so buildScreen(0) rebuilds
					// them.
					loginName = ((MenuScreen) visibleScreen).getSelectedIndex() == 0 ? "" : ((MenuScreen) visibleScreen).getSelectedItem().label;
					menuItems = null;
					buildScreen(0, true);
					return;

				case 218: {
					int pendingId = ((Integer) command.payload).intValue();
					// Locks the contact list while every contact whose pendingId matches is
					// cleared, given a notice line and marked unread.
					synchronized (Contact.contacts) {
						int size = Contact.contacts.size();
						for (int i = 0; i < size; i++) {
							Contact contact = (Contact) Contact.contacts.elementAt(i);
							if (contact.pendingId == pendingId) {
								contact.pendingId = 0;
								contact.getChat().addMessage(contact,
									MenuScreen.getNoticePrefix() + MXit.getString(1150) + "\n$"
										+ MXit.getString(61) + "$", 0);
								contact.notified = true;
								contact.getChat().markUnread(0);
							}
						}
						return;
					}
				}

				case 221: {
					Contact account = MXit.getActiveAccount();
					// The confirmation carries the active account and this form; confirming
					// arrives as action 222.
					Command confirm = new Command(4, (short) 222);
					confirm.payload = account;
					confirm.source = sourceScreen;
					showChatDialog(visibleScreen, formatText(1080, account.name), false, false, sourceScreen, confirm, 3);
					return;
				}

				case 222:
					// A Contact payload is reported and removed before logout.
					if (command.payload instanceof Contact) {
						Contact account = (Contact) command.payload;
						showMessageTextQuiet(MXit.getString(165) + " " + account.name, visibleScreen);
						MXit.removeAccount(account.address);
					}
					MXit.logout();
					resetSession();
					loginName = "";
					loginPassword = "";
					// With other accounts left, the account picker (type 6) is built; otherwise
					// the welcome channel is reset with only Exit and Login commands.
					if (MXit.isMultiAccount()) {
						buildScreen(6, true);
						return;
					}
					welcomeScreen.parent = null;
					welcomeScreen.clear();
					welcomeScreen.addCommand(Command.EXIT);
					welcomeScreen.addCommand(Command.LOGIN);
					welcomeScreen.setActive(true);
					pushScreen(welcomeScreen);
					return;

				case 224: {
					Vector kicked = new Vector();
					// Checked entries of type 3 after item 644 name the contacts to kick.
					int start = ((MenuScreen) sourceScreen).indexOf(644);
					start++;
					int size = ((MenuScreen) sourceScreen).items.size();
					for (int i = start; i < size; i++) {
						ListEntry entry = ((MenuScreen) sourceScreen).getItem(i);
						if (entry.getType() == 3 && entry.isChecked()) {
							kicked.addElement(Contact.findByName(entry.getText()));
						}
					}
					Contact room = null;
					String[] members = null;
					// Finds the current room in roomContacts, splits its members and removes it
					// so a rewritten copy can be appended.
					for (int i = 0; i < roomContacts.size(); i++) {
						if ((room = (Contact) roomContacts.elementAt(i)).address.equals(currentChat.address)) {
							members = MXit.split(room.members, ',');
							roomContacts.removeElementAt(i);
							break;
						}
						room = null;
					}
					for (int i = 0; i < kicked.size(); i++) {
						if (kicked.elementAt(i) != null) {
							// Each kick is shown and sent as ".kick" plus the nick, and the
							// matching member address is set to null.
							channel.addMessage(currentChat,
								".kick " + ((Contact) kicked.elementAt(i)).name, 1);
							ConnectionWorker.sendMessage(currentChat, ".kick " + ((Contact) kicked.elementAt(i)).name, 2, null, 0);
							for (int j = 0; j < members.length; j++) {
								if (members[j] != null && members[j].trim().equals(((Contact) kicked.elementAt(i)).address)) {
									members[j] = null;
								}
							}
						}
					}
					// Rebuilds the member list from the entries that were not set to null, joined
					// with " , "; members "a", "b", "c" with b kicked give "a , c".
					room.members = "";
					for (int i = 0; i < members.length; i++) {
						if (members[i] != null) {
							if (!room.members.equals("") && i != 0) {
								room.members = room.members + " , ";
							}
							room.members = room.members + members[i];
						}
					}
					room.members = room.members.trim();
					// The room goes back at the end of the list with its new members.
					roomContacts.addElement(room);
					channel.refresh();
					return;
				}

				case 225:
					pushScreen(buildHelpScreen());
					return;

				default:
					// Any action without a case here is handled by the visible screen.
					visibleScreen.handleCommand(command);
					return;
				}
				// Reached only through break, for the listed form actions and 159.
				MenuScreen.showForm(action, command);
				return;
			}
			return;
		}
		catch (Throwable t) {
			// Any exception or error inside a branch is caught and dropped, leaving the state as
			// far as that branch got.
			return;
		}
	}

	/** Rebuilds the chat lines that refer to cached pages. */
	private static void refreshCachedPages() {
		// Locks the contact list and then the callback list, so the lines and callback keys change
		// together.
		synchronized (Contact.contacts) {
			final Vector callbacks = Callback.all();
			synchronized (callbacks) {
				// Maps each callback's firstRow line to its callback; arrays hash by identity, so only
				// the exact stored line array matches.
				final Hashtable callbacksByKey = new Hashtable();
				for (int i = 0; i < callbacks.size(); i++) {
					final Callback callback = (Callback) callbacks.elementAt(i);
					callbacksByKey.put(callback.firstRow, callback);
				}
				final int contactCount = Contact.contacts.size();
				for (int j = 0; j < contactCount; j++) {
					final Contact contact = (Contact) Contact.contacts.elementAt(j);
					if (contact.hasChat()) {
						final ChatScreen channel = contact.getChat();
						final Vector lines = channel.lines;
						int end = lines.size();
						// Scans lines from the end; a line is rebuilt when it is a callback's firstRow
						// or starts with '\r'.
						for (int k = lines.size() - 1; k >= 0; k--) {
							final char[][] line = (char[][]) lines
								.elementAt(k);
							Callback callback;
							if (line.length != 0
								&& ((callback = (Callback) callbacksByKey.get(line)) != null
									|| line[0][0] == '\r'))
							{
								// offset counts lines from k up to the previous rebuilt position,
								// so with 10 lines a match at 7 gives 3 and a later one at 4 also
								// gives 3.
								int offset = end - k;
								final Vector parts = channel.takeLines(line, offset);
								channel.removeLines(line, offset, false, false, false);
								final Vector reloadedParts = channel.insertLines(null, parts, 0, k);
								// The callback then points at the first rebuilt line and records
								// how many there are.
								if (callback != null && reloadedParts.size() > 0) {
									callback.firstRow = reloadedParts.firstElement();
									callback.rowCount = reloadedParts.size();
								}
								end = k;
							}
						}
					}
				}
			}
		}
	}

	public static String formatText(int id, String value) {
		// Puts value in place of the "$N" marker in string id.
		return MXit.replace(MXit.getString(id), "$N", value);
	}

	private void resetSession() {
		// Clears cached menus and drops the history panel; refreshHistory then runs only when
		// history is enabled.
		MenuScreen.forgetOpenScreens();
		historyPanel = null;
		if (MXit.carouselEnabled) {
			refreshHistory();
		}
		mainForm.setTitle(MXit.getString(206));
		contactListReceived = false;
		// Gives queued events, the current chat, the room list and the cached image fresh values
		// so nothing from the old session remains.
		ChatEvent.queue = new Vector();
		currentChat = new Contact();
		roomContacts = new Vector();
		splashLogo = null;
	}

    /**
     * True once the given number of seconds has passed since the last key or pointer event
     * (lastActivity, set by touch). Gates the prompt for a queued contact in run.
     */
    private boolean hasElapsed(int seconds) {
        return System.currentTimeMillis() - lastActivity >= seconds * 1000L;
    }

    /**
     * True when bit option of the app property "options" is set (none is set when the property
     * is absent). Option 3 keeps the registration fields on a first start.
     */
    private static boolean isOptionSet(int option) {
        return (MXit.parseInt(MXit.getProperty("options", "0"), 0) & (1 << option)) != 0;
    }

    /**
     * The keep-alive of the run loop while online: pings the server.
     */
    private void sendKeepAlive() {
        network.sendPing();
    }

    /**
     * Reply to a group leave (cm 30): the list group named by the reply is closed, as an empty
     * group is closed at once.
     */
    private void closeLeftGroup(String group) {
        if (currentChat.isGroup() && group != null && group.equals(currentChat.group)) {
            closeChat(currentChat);
        }
    }

    /**
     * Drops the queued events listed on the top form (actions 115 and 116) and tells the server
     * that the list is done, as displayMessageList does when its list runs empty.
     */
    private void clearEvents() {
        Screen2 form = peekScreen();
        if (form.data instanceof Vector) {
            ((Vector) form.data).removeAllElements();
        }
        sendUsmCommand();
    }

    /**
     * Gate of the login form's actions 81 and 124: the login and registration forms open only
     * while logged out.
     */
    private boolean canOpen(int formType) {
        return !MXit.loggedIn;
    }

    /**
     * Reconnects through the given server after the proxy settings changed: the failed-request
     * path for a new gateway does the same (host, disconnect, reset on the next pass).
     */
    private void connectTo(String server) {
        network.hostUrl = server;
        network.shutdown();
        network.hostChanged = true;
    }

    /**
     * Action 112: shows the application's name and version from its descriptor over the top
     * screen.
     */
    private void showInfoScreen() {
        showMessageTextQuiet(MXit.getProperty("MIDlet-Name", "") + " " + MXit.getProperty("MIDlet-Version", ""), peekScreen());
    }

    /**
     * Ends the login-options form: auto-login follows remember level 2, as after a login reply,
     * and the settings are saved.
     */
    private void updateLogin() {
        MXit.rememberPassword = rememberLevel == 2;
        MXit.saveSettings();
    }
}
