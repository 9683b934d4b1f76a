/*
 * Handles server replies for the client canvas. processEvent takes each ChatEvent and sends failed
 * ones to handleMessage. It applies successful ones to the shared static state in MXit,
 * ConnectionWorker and the screen stack, and on the first contact list after login it replays
 * messages stored offline, clears old record stores and refreshes. buildScreen makes the login,
 * account-chooser, registration and profile forms from a mode number, and buildMenu puts a mode-0
 * form behind a menu. Much of the state is static and shared: currentForm, for instance, is set by
 * buildScreen and later read by handleMessage to learn which form was showing.
 */
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/*
 * Main canvas of the client. This part processes server events, restores pending
 * messages and builds the login, account and profile forms.
 */
public final class MainCanvas extends Canvas implements Listener, Runnable {

  public static boolean debugMode = false;
  private static boolean busy = false;
  public static boolean paused = false;
  public static MainCanvas instance;
  private static int lastHeight;
  private static int lastTick;
  public static int mode;
  public static int HFCheckCycle;
  public boolean dirty;
  public static boolean closing = false;
  public static boolean alertShown = false;
  public static long timestamp;
  private byte[] keyBytes;
  public String statusText = "";
  public String contactStatus;
  public String chatId;
  private String chatTitle = "";
  private String errorText = "";
  private String displayName;
  private String[] menuItems;
  private String lastError;
  private boolean backPending;
  public static Contact currentChat = new Contact();
  public static long startTime;
  public static boolean closing2;
  /**
   * Contacts made from type-44 invitation events are appended here and kept for later use.
   */
  private static Vector pendingContacts = new Vector<>();
  public boolean loading;
  public static int APP_STATE = 1;
  /**
   * Set after the first type-3 event is handled, so the offline-message replay in processEvent
   * runs only once per run.
   */
  private static boolean exitRequested;
  public boolean active;
  /**
   * Last form made by buildScreen; its context holds the mode as an Integer, which handleMessage
   * reads to tell whether the plain login form (mode 1) was showing.
   */
  private static MenuScreen currentForm;
  public static Screen2 currentScreen;
  public static MenuScreen chatForm;
  public static MenuScreen chatForm2;
  public static MenuScreen contactForm;
  public static MenuScreen mainForm;
  public static ChatScreen activeQuery;
  public static CarouselScreen historyPanel;
  /**
   * Text sent once after a successful type-11 login and then set to null, so it is never sent
   * twice.
   */
  private static String cachedText;
  private int[] fieldCodes = { 53, 56, 53, 53, 54, 51, 51 };
  public boolean cheatUnlocked;
  /**
   * When true at the first contact list, notice 1119 is shown once and the flag is cleared.
   */
  private boolean fallbackUsed;
  private long lastActivity2;
  private long lastActivity3;
  public static int frameCounter;
  /**
   * Login mode as applied after a successful login: 0 keeps no password, 1 stores the password, 2
   * stores it and turns on auto-login. It is also saved as the fourth of the five entries per
   * stored account.
   */
  private static int animationPhase;
  public static ConnectionWorker network;
  public static Vector history = new Vector<>();
  public static int lastAction;
  public static boolean ready;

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
    switch (event.type) {
      case 10:
        {
          // Type 10 shows a dialog holding either the server text (result 15) or string 1103 with
          // the payload, cut to 150 characters.
          ChatScreen chatScreen = new ChatScreen(screen, 384, 4, 14);
          chatScreen.setText(new StringBuffer().append(MenuScreen.getRootLabel())
              .append(MXit.ellipsize(resultCode == 15 ? message
                  : new StringBuffer().append(MXit.getString(1103)).append("#??????").append((String) event.payload)
                      .toString(), 150)).toString());
          chatScreen.addCommand(new Command(14, (short) 27));
          chatScreen.addCommand(Command.DISMISS);
          chatScreen.context = event;
          chatScreen.setDefaultCommand(Command.BACK);
          // If a type-14 screen is already on top, the new dialog returns to that screen's back
          // screen, so repeated dialogs do not pile up behind each other.
          if (isTopScreenType(14)) {
            chatScreen.setReturnScreen(screen.backScreen);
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
          ListEntry entry = menu.findEntry((Object) event.getText(), 0);
          String text;
          if (entry != null) {
            text = new StringBuffer().append(MXit.getString(164)).append(entry.getLabel()).toString();
            menu.removeEntry(entry);
          } else {
            text = event.getText();
          }
          sendText(text, menu, false);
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
      network.host = parts[0];
      if (parts.length >= 2 && MXit.parseInt(parts[1], 1) == 1) {
        MXit.gatewayUrl = parts[0];
        MXit.connectionType = network.host.startsWith("http") ? 1 : 0;
        MXit.saveSettings();
      }
      // The failed event is kept as pending and reconnect is set, so the request goes out again
      // once the connection to the new host is made.
      showMessage(106, mainForm);
      network.disconnect();
      network.setPendingEvent(event);
      network.reconnect = true;
      return;
    }

    // Result 42 is checked in order: a type-2 request acts as Back, status 1 just moves to 2, and
    // a type-43 request restarts through checkSkinAndStart. Anything else is retried, then the
    // connection is dropped with retry mode 5.
    if (!event.isQuiet() && resultCode == 42) {
      if (event.requestType == 2) {
        handleBack();
        return;
      }
      if (ConnectionWorker.status == 1) {
        ConnectionWorker.status = 2;
        return;
      }
      if (event.requestType == 43) {
        checkSkinAndStart();
        return;
      }
      if (!event.isQuiet()) {
        network.retry(event);
      }
      network.disconnect();
      network.retryMode = 5;
      return;
    }

    // Login was refused: go back to the login or account form
    if (event.requestType == 1 && resultCode == 3) {
      // A refused re-login while already logged in only resumes the network and keeps the session.
      if (MXit.loggedIn) {
        network.resume();
        return;
      }
      MXit.connecting = false;
      MXit.loggedIn = false;
      MXit.setSessionToken("");
      errorText = "";
      chatTitle = MXit.getLoginName();
      // Only a refusal from the mode-1 form keeps the stored password; from any other form it is
      // wiped.
      boolean wasLoginForm = false;
      if (currentForm != null && ((Integer) currentForm.context).intValue() == 1) {
        wasLoginForm = true;
      } else {
        MXit.setStoredPassword("");
      }
      if (MXit.isMultiAccount()) {
        MXit.clearSession();
        MXit.clearCache();
        SessionCache.clear();
        MenuScreen.openEditor(false);
        MenuScreen.refreshAll(false);
      }
      Screen2 returnScreen = null;
      // The return point is two levels back from the current form, so the rebuilt form skips both
      // the refused form and its parent.
      if (MXit.isMultiAccount() && currentForm != null && currentForm.backScreen != null) {
        returnScreen = currentForm.backScreen.backScreen;
      }
      // With several accounts, and unless the refused form was mode 1, the account chooser (mode
      // 6) is rebuilt; otherwise the plain login form (mode 1).
      Screen2 loginScreen = buildScreen(MXit.isMultiAccount() && !wasLoginForm ? 6 : 1, false);
      if (returnScreen != null) {
        loginScreen.backScreen = returnScreen;
      }
      sendText(message, loginScreen, false);
      network.disconnect();
      return;
    }

    String text;
    Screen2 target;
    boolean modal;
    // && binds tighter than ||, so "requestType 11 with result 3" is one case beside results 99,
    // 40 and -2. Before login these show as a modal message with no target screen.
    if (!MXit.loggedIn && (resultCode == 99 || resultCode == 40 || resultCode == -2
        || event.requestType == 11 && resultCode == 3)) {
      MXit.connecting = false;
      text = message;
      target = null;
      modal = true;
    } else {
      if (event.requestType == 54) {
        if (event.payload != null) {
          MXit.setRegion(((Integer) event.payload).intValue(), false);
        }
        if (isTopScreenType(25)) {
          MenuScreen.openScreen(162);
        }
      } else if (event.requestType == 60 || event.requestType == 41) {
        if (event.payload instanceof ListEntry) {
          chatForm.updateEntry((ListEntry) event.payload);
        }
        // A request-60 failure while closing2 is set updates the entry but shows no message.
        if (event.requestType == 60 && closing2) {
          return;
        }
      }
      text = message;
      target = peekScreen();
      // Only result 40 is shown modal after login.
      modal = resultCode == 40;
    }
    sendText(text, target, modal);
  }

  /**
   * Dispatches a successful event by type. Any Throwable from the dispatch is caught, so the
   * pending marking, the first-contact-list restore and the refresh below still run.
   */
  public final void processEvent(ChatEvent event) {
    int pending = 0;
    try {
      if (!event.success) {
        handleMessage(event);
      } else {
        switch (event.type) {
          // Login success (types 1 and 11): records server time, login flags and account data, and
          // applies config when the reply carries fields.
          case 1:
          case 11:
            MXit.authenticated = true;
            MXit.connecting = false;
            chatTitle = "";
            errorText = "";
            if (network.resetPending) {
              network.resetPending = false;
              network.resetCount++;
              requestRedraw(1);
            }
            startTime = event.getServerTime();
            updateServerTime();
            // For login type 1, authentication depends on nonzero login flags from the reply.
            if (network.loginType == 1) {
              MXit.authenticated = (MXit.loginFlags = event.getLoginFlags()) != 0;
            }
            MXit.wasAuthenticated = MXit.authenticated;
            MXit.saveSettings();
            lastActivity2 = System.currentTimeMillis();
            if (MXit.authenticated) {
              boolean saveNeeded = false;
              if (event.requestType == 11 && cachedText != null) {
                network.send(cachedText.toString(), null);
                cachedText = null;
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
                lastActivity3 = lastActivity2;
                MXit.loginDuration = System.currentTimeMillis() - MXit.loginStartTime;
                MXit.profile.id = event.getUserId();
                MXit.profile.formattedName = MXit.formatName(MXit.profile);
                MXit.onLogin();
                // A different profile stamp means the local profile is stale. It is always synced,
                // and registered first only when no stamp was ever stored (-1) on a type-1 login.
                // An equal stamp restores the local copy.
                if (event.getProfileStamp() != MXit.profileStamp) {
                  if (MXit.profileStamp == -1L && event.type != 11) {
                    network.registerProfile(MXit.profile);
                  }
                  network.syncProfile(MXit.profile);
                } else {
                  MXit.restoreProfile();
                  showProfile(MXit.profile);
                }
                // Each stored account takes five entries
                if (!MXit.accountData.contains(event.getUserId()) && !MXit.isTemporary()) {
                  MXit.accountCount++;
                  MXit.accountData.addElement(event.getUserId());
                  MXit.accountData.addElement(MXit.getLoginName());
                  MXit.accountData.addElement(MXit.getPassword());
                  MXit.accountData.addElement(new Integer(animationPhase));
                  MXit.accountData.addElement(new Integer(MXit.connectionType));
                } else {
                  MXit.updateAccount(MXit.getLoginName());
                }
                if (MXit.isMultiAccount()) {
                  SessionCache.clear();
                  MenuScreen.openEditor(false);
                  try {
                    MenuScreen.openEditor(true);
                    MenuScreen.refreshAll(false);
                  } catch (Exception e1) {}
                }
              }
              // The id's position divided by 5 gives the account number, so id at index 10 is
              // account 2. A missing id gives -1, and -1 / 5 is 0 in integer division.
              MXit.accountIndex = MXit.accountData.indexOf(event.getUserId()) / 5;
              // Applies the chosen login mode to the auto-login and remember-password settings and
              // to the stored password, then marks state for saving.
              if (animationPhase == 1) {
                MXit.autoLogin = false;
                MXit.rememberPassword = true;
                MXit.setStoredPassword(MXit.getPassword());
                saveNeeded = true;
              } else if (animationPhase == 0) {
                MXit.autoLogin = false;
                MXit.rememberPassword = false;
                MXit.setStoredPassword("");
                saveNeeded = true;
              } else if (animationPhase == 2) {
                MXit.autoLogin = true;
                MXit.rememberPassword = true;
                MXit.setStoredPassword(MXit.getPassword());
                saveNeeded = true;
              }
              if (!MXit.isRegistered()) {
                MXit.setRegion(0, true);
                saveNeeded = true;
              }
              // Config, server options and keep-alive are applied only when the reply carries
              // fields, and only then are accounts and state saved.
              if (event.fields.length > 0) {
                MXit.applyConfig(event.getConfig());
                MXit.serverOptions = event.getServerOptions();
                MXit.serverVersion = event.getServerVersion();
                ConnectionWorker.keepAlive = event.getKeepAlive();
                if (event.requestType == 11) {
                  MXit.profile.shareProfile = event.getShareProfile();
                  saveNeeded = true;
                  executeCommand(new Command((short) 151));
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
              network.setPendingEvent((ChatEvent) event.payload);
            }
            break;
          case 2:
            // In app state 4 a logout reply finishes the app; otherwise it only moves
            // ConnectionWorker status from 1 to 2.
            if (APP_STATE == 4) {
              finish();
              break;
            }
            if (ConnectionWorker.status == 1) {
              ConnectionWorker.status = 2;
            }
            break;
          case 3:
          case 7:
          case 17:
          case 51:
          case 200:
            pending = routeEvent(0, event);
            break;
          case 5:
            Contact.onDeleted(event.getValue());
            break;
          case 9:
            // In app state 4, type-9 events with result 0 are also kept in ChatEvent.pending
            // before routing.
            if (APP_STATE == 4 && event.getResultCode() == 0) {
              ChatEvent.pending.addElement(event);
            }
            pending = routeEvent(0, event);
            break;
          case 30:
            alertUser(event.getValue());
            break;
          case 33:
            Contact.onBlocked(event.getValue());
            break;
          case 44:
            {
              // fields[1] becomes the new contact's address; the invite text moves from the event
              // payload onto the contact, and the payload is cleared.
              Contact contact = new Contact(0, "", event.fields[1], "", 0, 14, null);
              contact.inviteMessage = (String) event.payload;
              event.payload = null;
              pendingContacts.addElement(contact);
              break;
            }
          case 54:
            if (event.payload != null) {
              MXit.setRegion(((Integer) event.payload).intValue(), true);
            }
            MenuScreen.openScreen(162);
            break;
          case 57:
            event.acknowledge();
            break;
          case 58:
            MXit.profileStamp = event.getProfileStamp();
            MXit.saveState();
            break;
          case 1000:
            // Backs off polling by 30 seconds per reply, capped at maxPollInterval: 60000 becomes
            // 90000 unless the cap is lower. The old value is kept in lastPollInterval.
            ConnectionWorker.lastPollInterval = ConnectionWorker.pollInterval;
            ConnectionWorker.pollInterval += 30000;
            ConnectionWorker.pollInterval = Math.min(ConnectionWorker.maxPollInterval, ConnectionWorker.pollInterval);
            break;
          default:
            break;
        }
      }
    } catch (Throwable error) {}
    if (pending != 0) {
      markPending(pending);
    }
    // First contact list after login: restore what was stored while offline
    if (event.type == 3 && !exitRequested) {
      loadPendingMessages();
      displayMessageList((Command) null);
      exitRequested = true;
      stop();
      if (MXit.upgradePending) {
        MXit.saveState();
        removeStaleRecords();
      }
      refresh();
      if (fallbackUsed) {
        fallbackUsed = false;
        MXit.lastNotice = -1;
        showNotice(1119, peekScreen(), false);
      }
    }
    // && binds tighter than ||. The refresh runs outside app state 4 when the request type is not
    // 17, 9, 10, 27 or 1 and the result is not 16, or for request 27 with a subtype other than 6.
    if (APP_STATE != 4 && event.requestType != 17 && event.requestType != 9 && event.requestType != 10
        && event.requestType != 27 && event.requestType != 1
        && (event.requestType != 1 || network.loginType != 1) && event.getResultCode() != 16
        || event.requestType == 27 && event.subType != 6) {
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
      // Holds the Contact.all lock so the list cannot change while every contact is flagged for
      // saving.
      synchronized (Contact.all) {
        Vector contacts = Contact.all;
        for (int i = 0; i < contacts.size(); i++) {
          ((Contact) contacts.elementAt(i)).needsSave = true;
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
   * When the current chat needs a number, shows a form with a number field of up to 16 characters,
   * checkbox 363 ticked when a number is known, optional checkbox 360, and an OK command carrying
   * the callback. Otherwise mode 61 shows an alert with the known number, and any other mode sends
   * straight away.
   */
  public final void showPrompt(Screen2 prev, int mode, Object callback) {
    if (this.currentChat.requiresNumber()) {
      MenuScreen formScreen = new MenuScreen(prev, 362, mode);
      formScreen.addInputItem(361, this.currentChat.number != null ? this.currentChat.number : "", 16, 65536);
      ListEntry userIdField = formScreen.addCheckBox(363);
      userIdField.setChecked(this.currentChat.number != null);

      if (this.currentChat.allowsSkip()) {
        formScreen.addCheckBox(360);
      }

      Command submitCommand = Command.OK;
      submitCommand.data = callback;
      formScreen.addCommand(submitCommand);
      pushScreen(formScreen);
    } else {
      if (mode == 61) {
        showAlert(this.currentChat.numberKind, this.currentChat.number);
      } else {
        sendMessage((Callback) callback, this.currentChat.number);
      }
    }
  }

  /**
   * Drops only a leading "+" before cleaning; a "+" anywhere else is left for MXit.cleanNumber.
   */
  private static String normalizeNumber(String phone) {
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
    // and everything else uses activeQuery.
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
        parent = activeQuery;
      }
    }
    else {
      parent = activeQuery;
    }

    // Title string 26 for modes 1 and 6, 238 for mode 0 and 91 otherwise.
    this.currentForm = new MenuScreen(parent, MXit.getString(mode != 1 && mode != 6 ? mode == 0 ? 238 : 91 : 26), 0, 5);

    if (mode == 2) {
      this.currentForm.reload();
    }

    // A profile form (mode 2) with an empty full name gets only a single link item and none of the
    // fields below.
    if (mode == 2 && MXit.profile.fullName.equals("")) {
      this.currentForm.addLinkItem(new StringBuffer().append(MXit.getString(77)).append("..").toString());
    } else if (mode == 6 || (MXit.isActivated() && !MXit.needsVerification()) || ensureLoaded()) {
      String headerText;
      // The header is chatTitle unless it is empty or the mode is 2, then the login name. Phone
      // login with an empty header falls back to setting "m".
      if (!this.chatTitle.equals("") && mode != 2) {
        headerText = this.chatTitle;
      } else {
        headerText = MXit.getLoginName();
      }

      if (mode != 2 && MXit.isPhoneLogin() && headerText.length() == 0) {
        headerText = MXit.getSetting("m", "");
      }

      // The mode is stored as context so handleMessage can tell later which form was showing.
      this.currentForm.context = new Integer(mode);

      if (mode == 2) {
        this.currentForm.addCommand(Command.OK);
      }
      else if (mode != 1 && mode != 6) {
        this.currentForm.addCommand(Command.NEXT);
      }
      else {
        this.currentForm.addCommand(new Command(26, 4, 2, (short) 4));
      }

      // Before activation or verification, status text, contact status and chat id rows are added
      // under their subtitles when not empty.
      if (mode != 6 && (!MXit.isActivated() || MXit.needsVerification())) {
        if (!"".equals(this.statusText)) {
          ListEntry statusRow = this.currentForm.addSubtitle(MXit.getString(623));
          statusRow.setFlag(true, 16);
          ListEntry statusButton = this.currentForm.addButton(statusText, (short) 160);
          statusButton.parent = statusRow;
        }

        if (!"".equals(this.contactStatus)) {
          ListEntry contactStatusRow = this.currentForm.addSubtitle(MXit.getString(625));
          contactStatusRow.setFlag(true, 16);
          ListEntry contactStatusButton = this.currentForm.addLinkItem(contactStatus);
          contactStatusButton.parent = contactStatusRow;
        }

        if (!"".equals(this.chatId)) {
          ListEntry chatRow = this.currentForm.addSubtitle(MXit.getString(632));
          chatRow.setFlag(true, 16);
          ListEntry chatButton = this.currentForm.addLinkItem(chatId);
          chatButton.parent = chatRow;
        }
      }

      if (mode != 4) {
        if ((mode != 1 || MXit.isRegistered()) && mode != 0) {
          // Mode 6 lists the stored accounts. Each row keeps the account and its list index, and
          // accounts whose first token is null get icon 54. The saved account is selected and
          // animationPhase takes the stored login mode.
          if (mode == 6) {
            // List of the accounts stored on this phone
            ListEntry accountGroup = this.currentForm.addGroup(637);
            Vector accounts = MXit.getAccountList();
            if (accounts.size() > 0) {
              for (int i = 0; i < accounts.size(); ++i) {
                Contact account = (Contact) accounts.elementAt(i);
                ListEntry optionRow = MenuScreen.addOptionToGroupByText(account.fullName, accountGroup);
                optionRow.tag = account;
                optionRow.value = i;

                if (account.tokens[0] == null) {
                  optionRow.icon = 54;
                }
              }
            }

            MenuScreen.addBlankOption(accountGroup);
            MenuScreen.addStyledOption(1077, new Command("", (short) 52), accountGroup);
            accountGroup.selectIndex(MXit.accountIndex);
            accountGroup.layout();
            animationPhase = MXit.getLoginMode();
          } else {
            this.currentForm.findOrAddById(638);
            this.currentForm.addLinkItem(headerText);

            if (mode == 2) {
              String phoneText = "";
              if (!MXit.profile.phone.equals("") && !MXit.profile.phone.equals(" ")) {
                phoneText = MXit.profile.phone;
              }
              if (MXit.isPhoneLogin()) {
                this.currentForm.findOrAddById(241);
                this.currentForm.addLinkItem(phoneText);
              } else {
                this.currentForm.addInputItem(241, phoneText, 64, 3);
              }
            }
          }
        } else {
          // Mode 0, or mode 1 before registration, gets an editable login-name field instead of a
          // fixed header.
          this.currentForm.findOrAddById(638);
          ListEntry inputRow = this.currentForm.addInputItem(-1, headerText, 64, 0);
          boolean expanded = false;
          inputRow.setFlag(expanded, 16);

          if (mode == 1) {
            int inputMode = ContactScreen.inputMode;
            if (MXit.nativeInput && inputRow.component instanceof ContactScreen) {
              ((ContactScreen) inputRow.component).setInputMode(inputMode);
            }
          }
        }

        // Password field: label 243 for modes 1 and 6, 242 for modes 0 and 2.
        if (mode == 1 || mode == 2 || mode == 0 || mode == 6) {
          int labelId = (mode == 1 || mode == 6) ? 243 : 242;
          String defaultValue;
          // Mode 6 prefills errorText when the login mode is 0, or when nothing is saved and
          // errorText is set; otherwise the saved password. Other modes use errorText when set,
          // else the password if it is remembered or the mode is 2.
          if (mode == 6) {
            if (MXit.getLoginMode() == 0) {
              defaultValue = this.errorText;
            } else if (MXit.getSavedPassword().equals("") && this.errorText.length() > 0) {
              defaultValue = this.errorText;
            } else {
              defaultValue = MXit.getSavedPassword();
            }
          } else if (this.errorText.equals("")) {
            if (MXit.rememberPassword || mode == 2) {
              defaultValue = MXit.getPassword();
            } else {
              defaultValue = "";
            }
          } else {
            defaultValue = this.errorText;
          }
          this.currentForm.addInputItem(labelId, defaultValue, 10, 0x10000 | MXit.passwordFieldFlags);
        }
      }

      if (mode == 2) {
        this.currentForm.addCheckBox(246).setChecked(MXit.profile.shareProfile);
        this.currentForm.backScreen = mainForm;
      } else {
        if (mode != 4) {
          // Together the two checkboxes encode the three login modes: 284 is ticked only for mode
          // 2 (auto-login), and 285 for modes 1 and 2 (remember password).
          if (!MXit.isMultiAccount() || (MXit.allowsAutoLogin() && mode == 6)) {
            this.currentForm.addCheckBox(284).setChecked(animationPhase == 2);
          }
          this.currentForm.addCheckBox(285).setChecked(animationPhase != 0);
        }

        if ((!MXit.isActivated() || MXit.needsVerification()) && mode != 6) {
          this.currentForm.findOrAddById(57);
          this.currentForm.setTitle(MXit.decodeBytes(this.keyBytes));
          this.currentForm.addInputItem(-1, this.displayName, 6, 2);
        }

        // A registered, verified device outside mode 6 has its commands set to login, options and
        // back after clearAll, when activated and both texts are non-null.
        if (MXit.isRegistered() && !MXit.needsVerification() && mode != 6) {
          if (MXit.isActivated() && this.chatTitle != null && this.errorText != null) {
            this.currentForm.clearAll();
            this.currentForm.addCommand(new Command(26, 4, 2, (short) 4));
            this.currentForm.addCommand(Command.OPTIONS);
            this.currentForm.addCommand(Command.BACK);
          }
        } else {
          // Mode 6 after clearAll gets login, add account (1077), 1074, 387, options and exit
          // commands.
          if (mode == 6) {
            ListEntry listenRow = this.currentForm.findOrAddById(1076);
            listenRow.setFlag(true, 16);

            this.currentForm.addAction(1078, (short) 219);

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
        this.currentForm.addInputItem(272, MXit.limit(MXit.profile.fullName, 32), 32, 0).tag = "fullname";

        if (mode == 2) {
          this.currentForm.addInputItem(94, MXit.limit(MXit.profile.firstName, 32), 32, 0).tag = "fullname";
          this.currentForm.addInputItem(95, MXit.limit(MXit.profile.lastName, 32), 32, 0).tag = "lastname";
        }

        if (mode == 4) {
          this.currentForm.addInputItem(241, MXit.isBlank(this.chatTitle) ? "" : this.chatTitle, 64, 3);
        }

        this.currentForm.addInputItem(264, MXit.limit(MXit.profile.email, 50), 50, 1).tag = "email";

        ListEntry genderRow = this.currentForm.addChoiceGroup(249);
        genderRow.tag = "gender";
        this.currentForm.addChoice(250, genderRow).value = 2;
        this.currentForm.addChoice(251, genderRow).value = 1;
        this.currentForm.addChoice(252, genderRow).value = 0;

        // Profile gender 1 maps to 1, 0 maps to 2 and any other value maps to 0. The choices carry
        // values 2, 1 and 0 in the order 250, 251, 252.
        int genderValue = MXit.profile.gender == 1 ? 1 : (MXit.profile.gender == 0 ? 2 : 0);
        this.currentForm.markSectionChecked(249, genderValue);

        Calendar cal;
        // The stored birth date is parsed; when it is empty the field starts at the current date.
        if (!"".equals(MXit.profile.birthDate)) {
          cal = MXit.parseDate(MXit.profile.birthDate, 1);
        } else {
          cal = Calendar.getInstance();
        }

        ListEntry dateRow = this.currentForm.addDateField(247, 1, cal);
        dateRow.tag = "birthdate";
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
  private Screen2 buildMenu() {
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
}
