/*
 * The central canvas and display host for the app. It keeps a static stack of Screen2 views and
 * decides which one is visible, and pushScreen rebuilds that stack for each kind of screen.
 * applyCommands maps the top screen's commands either onto native lcdui commands or onto
 * self-drawn left, middle and cancel soft keys plus an overflow menu. requestRedraw gathers redraw
 * bits in repaintFlags and repaints only while this canvas is current. activate must run first,
 * because the constructor and most static methods read display and instance. The exit paths either
 * hand off to the network worker or end in finish.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;

/**
 * Singleton: the constructor stores itself in instance, and the static helpers below dereference
 * instance and display without checks.
 */
public final class MainCanvas extends Canvas implements ScreenHost, Runnable {
   public static boolean firstRun = false;
   private static boolean suspended = false;
   public static boolean fullScreen = false;

   public static MainCanvas instance;
   public static Display display;
   private static int lastHeight;
   private static int lastWidth;

   public static int mode;
   public static int canvasHeight;
   public boolean dirty;

   private static Vector pendingEvents = new Vector();

   public static boolean paused = false;
   public static boolean backgroundMode = false;
   public static long lastKeyTime;
   private byte[] imageData;
   public String[] cmdLabels;
   public String status = "";
   private String statusText = "";
   public String currentForm2;
   public String chatId;
   private String chatTitle = "";
   private String nickname = "";
   private String pendingText;
   public String[] itemLabels;
   public String[] extraOptions;
   private String[] optionValues;
   private boolean optionsChanged;
   private boolean hasExtraOptions;
   private String pendingTitle;
   private String pendingMessage;
   private boolean hidden;
   public static Contact currentChat = new Contact();
   public static long startTime;
   public static String clockText = "";
   public static boolean closing;
   private static Vector elementsVector = new Vector();
   public boolean busy;
   public static int drawState = 1;

   private static boolean memUpdated;

   /**
    * The top of the stack is the last element. Transient screens are stacked above one base
    * screen, and non-transient pushes clear the stack first.
    */
   public static Vector screenStack = new Vector();

   private Vector items = new Vector();
   private Vector addedCommands = new Vector();
   public int cursorPos = 0;
   private String currentStatus;
   Image splashImage;
   private int focusIndex;

   private Screen2 previousScreen;
   private int progressMax;
   public int elapsedTicks;
   public boolean active;
   private static MenuScreen currentForm;
   public static Screen2 activeView;
   public static MenuScreen chatForm;
   public static MenuScreen commandMenu;
   public static MenuScreen statusForm;
   private static MenuScreen contactForm;
   public static MenuScreen mainForm;
   private static MenuScreen formatForm;

   public static ChatScreen homeScreen;

   public static CarouselScreen historyPanel;
   private static Vector screenHistory = new Vector();

   private static String cachedText;

   private int[] keyCodes = new int[] { 53, 56, 53, 53, 54, 51, 51 };
   private int[] keyCodesB = new int[] { 51, 54, 57, 56, 53 };
   private int keyCodeIndex;
   private int keyCodeIndexB;
   public boolean keySequenceMatched;
   private boolean cachedBoolean;
   private boolean fallbackInit;
   private long lastActivity;
   private long lastActivity2;
   private long lastActivity3;
   public static AppCommand leftCommand;
   public static AppCommand cancelCommand;
   public static AppCommand middleCommand;
   public static int frameCounter;
   private boolean commandMode;
   private int frameIndex;

   private static int animationSteps = 5;
   private static int animationPhase;
   private boolean animating;
   public static ConnectionWorker network;

   public static Vector history = new Vector();

   public static int lastAction;
   /**
    * Redraw bits are OR-ed together here by requestRedraw, so several requests made before the
    * next paint merge into one.
    */
   public static int repaintFlags;

   public static boolean ready;
   private static int pointerStartY;
   private static Vector pointerHistory = new Vector();
   private boolean keyHeld;
   private String[] plasmaFiles = new String[] { "plas1.png", "plas2.png" };

   private int[] plasmaOffsets = new int[2];
   private int[] plasmaSpeeds = new int[] { 3, 3 };
   private int[] plasmaPhases = new int[] { 0, 0 };
   public boolean[] plasmaVisible = new boolean[2];
   private boolean[] plasmaEnabled;
   public int plasmaIndex;
   private Image animationImage;
   private boolean blinkOn;
   private boolean pauseToggled;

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
    * so its commands and display are applied again, then run showNotify to reset the frame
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
   private void handleExit(boolean asPin) {
      if (MXit.settingsChanged) {
         MXit.saveSettings();
      }

      if (MXit.exitAnimation) {
         drawState = 4;
      }

      // While online and logged in, the exit is not completed here. Message 105 is shown over
      // mainForm, the optional exit message is sent, pending data is flushed, and the handshake is
      // sent with asPin. The rest is left to the network worker.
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
                     ConnectionWorker.sendEncryptedMessage(contact, MXit.exitMessage, 1, "", 0);
                  }
               }
            }
         }

         if (MXit.hasPendingData) {
            MXit.flushPendingData();
         }

         network.sendHandshake(asPin);
      } else if (!asPin) {
         instance.finish();
         MXit.updateState();
      } else {
         MXit.getInstance().notifyDestroyed();
      }

   }

   /**
    * The path depends on network.state. At 2 the session time is recorded and the app is
    * destroyed. Otherwise the session is reset and the user is sent back to the entry screens.
    */
   public final void finish() {
      Effects.stop();
      Effects.reset();
      if (network.state == 2L) {
         // Time since lastActivity3 is added before saveSettings, so the running total is written
         // out with this shutdown.
         MXit.totalOnlineTime += System.currentTimeMillis() - instance.lastActivity3;
         MXit.saveSettings();
         if (MXit.alertsEnabled && Alerts.current != null) {
            Alerts.current.dismiss();
         }

         drawState = 5;
         AppCommand.execute(AppCommand.shutdownCommand);
         network.requestStop();
         MXit.getInstance().notifyDestroyed();
      } else {
         // Theme and editors are rebuilt only for a registered user with a chosen theme, where
         // themeIndex is not -1.
         if (MXit.isRegistered() && MXit.themeIndex != -1) {
            Theme.reload();
            MenuScreen.openEditor(false);
            MenuScreen.refreshAll(false);
         }

         MXit.resetSession();
         this.resetState();
         MXit.updateState();
         drawState = 3;
         // Registered users go to the screen built by buildScreen(6, true). Everyone else lands on
         // homeScreen.
         if (MXit.isRegistered()) {
            buildScreen(6, true);
         } else {
            pushScreen(homeScreen);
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
    * If the full MenuScreen initialisation throws, it is retried with false and fallbackInit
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
               this.fallbackInit = true;
            } catch (Throwable fallbackError) {
            }
         }

         CachePage.loadStore();
         // Set before any screen below is constructed, so those screens already see this canvas as
         // Screen2.host.
         Screen2.host = this;
         (homeScreen = new ChatScreen(null, 200, 9, 40)).setCapacity(1000);
         homeScreen.addCommand(AppCommand.replyCommand);
         homeScreen.addCommand(AppCommand.chatOptionsCommand);
         (mainForm = new MenuScreen(null, "".equals(MXit.profile.title) ? MXit.getText(206) : MXit.profile.title, 2, 20)).registerOpenScreen();
         commandMenu = new MenuScreen(mainForm, 9, 1, 27);
         statusForm = new MenuScreen(mainForm, 145, 1, 103);
         if (MXit.carouselEnabled) {
            refreshHistory();
         }

         // Passing true builds the input view without toggling canvasInput and without carrying
         // over any text.
         this.showTextBox(true);
         (chatForm = new MenuScreen(mainForm, 207, 43)).registerOpenScreen();
         // Presence options get ids 1, 2 and 4, and these ids are compared with
         // MXit.presenceStatus below.
         ListEntry presenceGroup = chatForm.addChoiceGroup(364);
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
            if (option.id == MXit.presenceStatus) {
               presenceGroup.selectIndex(index);
            }
         }

         ListEntry toggle = chatForm.findOrAddById(80);
         toggle.setFlag(true, 16);
         chatForm.addButton(MXit.profile.statusLabel == null ? MXit.getText(82) : MXit.profile.statusLabel, (short)178);
         ListEntry emoticonGroup = chatForm.addChoiceGroup(900);
         // The group's position is captured right after it is added, as the count minus one, so
         // findItemInGroup can search this group later.
         int emoticonGroupIndex = chatForm.getItemCount() - 1;
         chatForm.addOptionWithGroup(CachePage.getIndex(":)"), 905, 4, emoticonGroup);
         chatForm.addOptionWithGroup(CachePage.getIndex(":("), 908, 7, emoticonGroup);
         chatForm.addOptionWithGroup(CachePage.getIndex(":D"), 903, 2, emoticonGroup);
         chatForm.addOptionWithGroup(CachePage.getIndex("8-)"), 907, 6, emoticonGroup);
         chatForm.addOptionWithGroup(CachePage.getIndex("(c)"), 909, 8, emoticonGroup);
         chatForm.addOptionWithGroup(CachePage.getIndex(":e"), 902, 1, emoticonGroup);
         chatForm.addOptionWithGroup(CachePage.getIndex("(z)"), 904, 3, emoticonGroup);
         chatForm.addOptionWithGroup(CachePage.getIndex(":o("), 910, 9, emoticonGroup);
         chatForm.addOptionWithGroup(CachePage.getIndex(":}"), 906, 5, emoticonGroup);
         chatForm.addOptionWithGroup(CachePage.getIndex(":z"), 911, 10, emoticonGroup);
         chatForm.addOptionWithGroup(-1, 901, 0, emoticonGroup);
         ListEntry selectedEmoticon;
         if (MXit.moodEnabled) {
            selectedEmoticon = chatForm.findItemInGroup(MXit.profile.selectedEmoticon, emoticonGroupIndex);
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
         (subtitle = chatForm.addSubtitle(133)).parent = chatForm;
         subtitle.setExpanded(MXit.moodEnabled);
         ListEntry timeoutGroup = chatForm.addChoiceGroup(370);
         int timeoutGroupIndex = chatForm.getItemCount() - 1;
         // Option ids are stored in seconds. For example, index 2 is 5 minutes, which becomes id
         // 300. Only the first option uses text 372, and the rest use 373.
         short[] minutes = new short[]{1, 2, 5, 10, 20};

         for(int index = 0; index < 5; ++index) {
            MenuScreen.addOptionToGroupByText(formatText(index == 0 ? 372 : 373, Integer.toString(minutes[index])), timeoutGroup).id = minutes[index] * 60;
         }

         // An extra option with id -1 follows the five timed ones.
         MenuScreen.addOptionToGroup(352, timeoutGroup).id = -1;
         chatForm.updateMode = 1;
         ListEntry selectedTimeout;
         // The option whose id equals MXit.idleTimeout is selected. A value outside 60, 120, 300,
         // 600, 1200 and -1 leaves the group with no selection.
         if ((selectedTimeout = chatForm.findItemInGroup(MXit.idleTimeout, timeoutGroupIndex)) != null) {
            timeoutGroup.selectEntry(selectedTimeout);
         }

         (formatForm = new MenuScreen(mainForm, 428, 68)).registerOpenScreen();
         // Each format button carries its marker string in value.
         formatForm.addButtonById(429, (short)83).value = "*";
         formatForm.addButtonById(430, (short)83).value = "/";
         formatForm.addButtonById(431, (short)83).value = "_";
         formatForm.addButtonById(48, (short)83).value = ".+";
         formatForm.addButtonById(49, (short)83).value = ".-";
         formatForm.addButtonById(50, (short)107);
         formatForm.addButtonById(51, (short)109);
         mainForm.rebuild();
         mainForm.addCommand(AppCommand.openChatCommand);
         mainForm.addCommand(AppCommand.addContactCommand);
         mainForm.addCommand(AppCommand.quitCommand);
         mainForm.addCommand(new AppCommand(276, (short)66, new int[]{139, 182, 140, 58, 158, 194, 245, 16, 629, 132, 101}));
         mainForm.addCommand(new AppCommand(600, (short)91));
         mainForm.addCommand(new AppCommand(208, (short)66, new int[]{278, 174, 411, 144, 296, 173, 386, 146, 22}));
         mainForm.addCommand(new AppCommand(210, (short)66, new int[]{141, 183, 211, 140, 142, 184, 19}));
         mainForm.addCommand(new AppCommand(213, (short)220));
         mainForm.addCommand(new AppCommand(10, (short)1));
         // Both the normal path and the catch return without signalling failure, so callers cannot
         // tell whether the build finished.
         return;
      } catch (Exception buildError) {
         return;
      }
   }

   /**
    * When called with false, the current title text is kept, and canvasInput is flipped if canvas
    * input is available. Each such call therefore swaps between the canvas-drawn input and a
    * native TextBox, and the kept text is applied to the new view at the end.
    */
   public final void showTextBox(boolean initial) {
      String text = null;
      if (!initial) {
         text = activeView.getTitleText();
         if (MXit.canvasInputAvailable) {
            MXit.canvasInput = !MXit.canvasInput;
         }
      }

      if (MXit.canvasInputAvailable && MXit.canvasInput) {
         ContactScreen inputScreen;
         (inputScreen = new ContactScreen(7)).registerOpenScreen();
         activeView = inputScreen;
      } else {
         activeView = new Screen2(new TextBox(null, null, 1000, MXit.getInputConstraints()), null, this, 7, 5);
      }

      Screen2 view = activeView;
      // Input is limited to 320 characters when connectionType is 1, and 1000 otherwise.
      int maxLength = network.connectionType == 1 ? 320 : 1000;
      // The limit goes to the ContactScreen for canvas input, to a ContactScreen held in a modal
      // view's entry payload, or else to the native TextBox.
      if (MXit.canvasInput) {
         ((ContactScreen)view).setMaxLength(maxLength);
      } else if (MXit.canvasInputAvailable && view.isModal()) {
         ListEntry entry;
         if ((entry = (ListEntry)view.entry).payload != null && entry.payload instanceof ContactScreen) {
            ((ContactScreen)entry.payload).setMaxLength(maxLength);
         }
      } else {
         ((TextBox)view.displayable).setMaxSize(maxLength);
      }

      activeView.applyText(text);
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
            if (!Screen2.isTransient((screen = (Screen2)screenStack.elementAt(index)).type) && !screen.isModal() && screen.type != 8) {
               return screen;
            }
         }
      }

      return new Screen2(-2);
   }

   /**
    * Like getVisibleScreen, but only modal screens are skipped.
    */
   private static Screen2 getTopScreen() {
      if (screenStack.size() > 0) {
         for(int index = screenStack.size() - 1; index >= 0; --index) {
            Screen2 screen;
            if (!(screen = (Screen2)screenStack.elementAt(index)).isModal()) {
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
   public static boolean containsScreen(Screen2 target) {
      if (target != null && !screenStack.isEmpty()) {
         Screen2 top = (Screen2)screenStack.lastElement();
         if (!Screen2.isTransient(top.type) || target == top) {
            for(int index = 0; index < screenStack.size(); ++index) {
               Screen2 screen;
               if ((screen = (Screen2)screenStack.elementAt(index)) instanceof CarouselScreen && ((CarouselScreen)screen).getPanel().screenId == target.screenId || screen.screenId == target.screenId) {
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
            return ((CarouselScreen)form).getPanel();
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
         return currentChat = (Contact)mainForm.getItems(0).value;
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
         commands = ((CarouselScreen)screen).getPanel().commands;
      } else {
         commands = screen.commands;
      }

      int count = commands.size();
      if (!MXit.customSoftKeys) {
         for(int index = 0; index < this.addedCommands.size(); ++index) {
            Object command;
            if (commands.indexOf(command = this.addedCommands.elementAt(index)) == -1) {
               super.removeCommand((AppCommand)command);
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
               AppCommand command;
               if ((command = (AppCommand)commands.elementAt(index)).getPriority() < lastPriority) {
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
               AppCommand command;
               if ((command = (AppCommand)commands.elementAt(index)).getLabel().equals(MXit.getText(11))) {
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
      AppCommand okCommand = null;
      // With a middle soft key and more than two commands, the middle command defaults to element
      // 1. The first type-4 command found from index 1 onward takes its place.
      if (MXit.middleSoftKey && count > 2) {
         okCommand = (AppCommand)commands.elementAt(1);

         for(int index = 1; index < commands.size(); ++index) {
            AppCommand command;
            if ((command = (AppCommand)commands.elementAt(index)).getCommandType() == 4) {
               okCommand = command;
               break;
            }
         }
      }

      for(int index = 0; index < count; ++index) {
         if (MXit.customSoftKeys) {
            AppCommand command;
            int commandType = (command = (AppCommand)commands.elementAt(index)).getCommandType();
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
            if (leftCommand.id != 23 && leftCommand.id != 14) {
               commandMenu.clearItems();
               commandMenu.addCommandItem(leftCommand.getLabel(), leftCommand);
               leftCommand = screen.screenId == 20 ? AppCommand.screenMenuCommand : AppCommand.menuCommand;
               leftChanged = !oldLeftLabel.equals(leftCommand.getLabel());
            }

            commandMenu.addCommandItem(command.getLabel(), command);
         } else {
            super.addCommand((AppCommand)commands.elementAt(index));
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
    * Resets frame counting and the busy gate, so the redraw requested at the end is not dropped.
    */
   public final void pushScreen(Screen2 screen) {
      frameCounter = 0;
      this.busy = false;
      if (screen != null) {
         if (screen instanceof MenuScreen) {
            MenuScreen menu;
            if ((menu = (MenuScreen)screen) == mainForm) {
               // The first contact is selected automatically only when that option is on and
               // currentChat is a level-0 contact that is not valid.
               if (MXit.selectFirstContact && currentChat.level == 0 && !currentChat.isValid()) {
                  mainForm.selectItem(0);
                  currentChat = getSelectedItem();
               }

               this.cursorPos = 4;
            } else if (!screenStack.isEmpty()) {
               // touch is skipped only when a modal screen is pushed over another modal (screenId
               // 76 excepted) and the menu reports no need to refresh.
               boolean modalOverModal = peekScreen().isModal() && screen.isModal() && screen.screenId != 76;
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
               if (MXit.carouselEnabled && menu.back.isChat()) {
                  historyPanel.addScreenItem((MenuScreen)menu.back, -1, true);
                  screenStack.addElement(historyPanel);
               } else {
                  screenStack.addElement(menu.back);
               }

               screenStack.addElement(menu);
            } else {
               // Any other screen becomes the only base screen. A chat with a contact goes through
               // the history carousel when that is enabled.
               screenStack.removeAllElements();
               if (MXit.carouselEnabled && menu instanceof ChatScreen && ((ChatScreen)menu).contact != null) {
                  historyPanel.addScreenItem(menu, -1, true);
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
                     if (contact.isGroupActive()) {
                        chat.showText(MXit.getText(447), 0);
                        ConnectionWorker.sendStatusQuery(contact, "", 2);
                     } else if (contact.lastMessage != null) {
                        chat.showText(contact.lastMessage, 0);
                     }
                  }
               }
            }

            // Commands are applied silently here, because the redraw after ensureCurrent already
            // covers the soft keys.
            this.refreshCommands(true, false);
            this.applyCommands(menu, true);
            menu.refreshAfterChange();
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
      if (!instance.busy || (flags & 4) == 4) {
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
    * Called by the platform when the canvas is shown. It resets the frame counters, refreshes
    * activity when logged in, marks the network active, and requests a full redraw.
    */
   public final void showNotify() {
      this.frameIndex = 0;
      frameCounter = 0;
      if (MXit.loggedIn) {
         touch();
      }

      network.markActive();
      this.hidden = false;
      requestRedraw(27);
   }

   /**
    * Rebuilds the theme, editors, root menu and cached pages, then refreshes every stacked screen.
    * An exception anywhere in that sequence is swallowed, so dirty is still cleared and the full
    * redraw still follows.
    */
   public final void resetState2() {
      try {
         Theme.reload();
         MenuScreen.openEditor(false);
         MenuScreen.openEditor(true);
         MenuScreen.createRoot();
         MenuScreen.refreshAll(false);
         refreshCachedPages();

         for(int index = 0; index < screenStack.size(); ++index) {
            ((Screen2)screenStack.elementAt(index)).refreshAfterChange();
         }
      } catch (Exception resetError) {
      }

      this.dirty = false;
      this.stop();
      requestRedraw(27);
   }
}
