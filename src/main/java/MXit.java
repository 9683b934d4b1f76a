import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet that the host starts, the listener of the canvas's native commands, and the holder of
 * the program's settings, login and session state, record stores, texts and small helpers.
 */
public final class MXit extends MIDlet implements CommandListener {

    /** The own user's profile: a Contact whose id is the server's user id (a String). */
    public static final class Profile extends Contact {
        /** Server user id; names the per-user record stores. Hides Contact's int id. */
        public String id = "";
        /** The contact list's title when the program starts: the full name last set or fetched. */
        public String title = "";
        /** Own status message shown on presenceForm's status button; null = not set. */
        public String statusLabel;
        public int selectedEmoticon;
        public String formattedName = "";
        public boolean hideNumber;
        public int pendingCount;
        /** Profile slots; slot 1 holds the extra item offered on screen 102. */
        public Object[] slots = new Object[2];
        public String firstName = "";
        public String lastName = "";
        public String email = "";
        /** 0 female, 1 male, anything else not set. */
        public int gender = -1;
        public String birthdate = "";

        public Profile() {
            this.fullName = "";
            this.mobileNumber = "";
            this.name = "";
            this.address = "";
        }
    }

    /** The device platform; its name is part of the downloaded splash record's name. */
    public static final class Platform {
        public String name = "";
    }

    private static MXit instance;

    // ---------------------------------------------------------------- texts

    private static Hashtable texts;

    // ---------------------------------------------------------------- display options

    public static boolean fullScreen = true;
    public static boolean alphaBlending;
    /** Soft keys drawn by the canvas (false: native commands through commandAction). */
    public static boolean customSoftKeys = true;
    public static boolean middleSoftKey;
    /** The canvas-drawn text input is in use (toggled by showTextBox(false)). */
    public static boolean editorActive = true;
    /** The canvas-drawn text input is available on this device. */
    public static boolean customEditor = true;
    public static boolean customTextInput = true;
    public static boolean nativeInput;
    public static boolean touchSupported;
    public static boolean touchEnabled;
    public static boolean keyRepeat = true;
    public static boolean autoRepeat = true;
    public static boolean colorEnabled = true;
    public static boolean compactMenu;
    public static boolean subMenus = true;
    public static boolean keepScreens;
    public static boolean skipUnneededPaint;
    public static boolean lowMemoryDevice;
    public static boolean avatarsEnabled = true;
    /** Contact-list display mode: 0 no avatars, 1 normal, 2 always. */
    public static int avatarMode = 1;
    public static boolean statusLinesEnabled = true;
    public static int orderMode;
    public static boolean selectFirstContact;
    public static boolean carouselEnabled = true;
    public static int quickSwitchLevel = 1;
    public static boolean hashShortcutsEnabled = true;
    public static boolean backShortcutAllowed = true;
    public static boolean eightShortcutAllowed = true;
    public static boolean nineShortcutAllowed = true;
    public static boolean starShortcutAllowed = true;
    public static boolean offerAddExtra;
    public static boolean ignoreDownKeyName;
    public static boolean keyReleaseSeen;
    public static boolean hideOffline;
    public static boolean showClock = true;
    public static boolean moodEnabled = true;
    public static boolean compactMode;
    public static int textSize;
    public static int fontSize = Font.SIZE_MEDIUM;
    /** Chosen theme, -1 = none. */
    public static int themeIndex = -1;
    public static int wallpaperIndex = -1;
    /** Three slots per wallpaper; the file name is at +1. */
    public static Vector wallpapers = new Vector();
    public static boolean altIcons;
    public static boolean exitAnimation = true;
    public static String exitMessage = "";
    public static int defaultColor = -1;
    /** Idle timeout in seconds, -1 = never. */
    public static int idleTimeout = -1;
    public static boolean keepAlive;
    public static boolean startHidden;
    public static int volume = 100;
    public static int savedVolume = 100;
    public static boolean muted;
    public static boolean vibrateEnabled = true;
    public static boolean flashBacklightOnAlert;
    public static boolean backupEnabled;
    public static boolean optInAccepted;
    public static boolean optInRequired;
    public static boolean credentialsEnabled = true;
    public static int passwordFieldFlags;

    // ---------------------------------------------------------------- alerts

    public static boolean alertsEnabled;
    public static boolean alertPending;
    /** Tone table (MIDI notes); option tone n plays tones[n - 1]. */
    public static int[] tones = { 72, 76, 79, 84, 67 };
    /** Alert on/off and tone per contact category and event (0 message, 1 invite, 2 online). */
    static boolean[][] alertOn = new boolean[4][4];
    static int[][] alertTone = new int[4][4];
    static boolean[] notifySound = { true, true, true };
    static boolean[] notifyVibrate = { true, true, true };

    // ---------------------------------------------------------------- login, accounts, session

    public static boolean loggedIn;
    public static boolean online;
    public static boolean authenticated;
    public static boolean wasAuthenticated;
    public static int loginFlags;
    public static int loginState;
    /** A login attempt is running. */
    public static boolean connectPending;
    public static boolean signingUp;
    public static long loginStartTime;
    public static long loginDuration;
    public static int loginAttempts;
    public static String lastLoginName = "";
    private static String login = "";
    private static String password = "";
    private static String storedPassword = "";
    /** Login level 2: remember the password and log in automatically. */
    public static boolean rememberPassword;
    /** Login level 1 or 2: remember the user. */
    public static boolean rememberUser;
    public static boolean rememberLogin;
    public static int loginMode;
    public static boolean loginModeChanged;
    public static int lastForm;
    /** Five slots per account: user id, login name, password, Integer level, Integer mode. */
    public static Vector accounts = new Vector();
    public static int accountIndex;
    public static int accountCount;
    /** The current account (address = user id). */
    public static Contact account;
    /** The own user's profile. */
    public static Profile profile;
    /** The own user as a contact: the same object as profile. */
    public static Contact self;
    public static String sessionToken = "";
    /** Stored session tokens by account address. */
    public static Hashtable sessions = new Hashtable();
    public static boolean settingsChanged;
    public static boolean newInstall = true;
    private static boolean firstStart;
    private static boolean temporary;
    public static long profileStamp = -1L;
    public static int presence = 1;
    public static int unreadCount;
    public static long totalOnlineTime;
    private static boolean[] registered = new boolean[8];
    private static boolean[] networkAutoLogin = new boolean[8];
    private static String[] networkUser = { "", "", "", "", "", "", "", "" };
    private static String[] networkPassword = { "", "", "", "", "", "", "", "" };

    // ---------------------------------------------------------------- network

    public static String socketAddress = "";
    public static String httpAddress = "";
    /** Last server-assigned gateway, tried first when not empty. */
    public static String cachedAddress = "";
    public static String fallbackAddress = "";
    public static String defaultHttpAddress = "";
    /** 1 = http gateway, 0 = socket. */
    public static int connectionType;
    public static int connectionMode;
    public static int connectFailures;
    public static boolean socketOpened;
    public static boolean useReaderThread = true;
    public static int storedPollDelay;
    public static int pollDelayRepeats;
    public static Vector preferredServers = new Vector();
    public static String proxyHost = "";
    public static String proxyPort = "";
    public static boolean directConnection = true;
    public static boolean uploadsEnabled = true;
    public static boolean slowUpload;
    public static boolean limitedUploads;
    public static int debugCode;
    public static int serverOptions;
    public static int serverVersion;
    public static boolean hasPendingData;
    public static boolean dualEncrypt;
    public static final String fieldSeparator = "\u0001";
    private static int sequence;

    // ---------------------------------------------------------------- server-provided values

    public static String supplier = "";
    public static String packageName = "";
    public static String domain = "";
    public static String language = "";
    public static String setupCategory = "";
    public static String serverParams = "";
    public static String serviceNumber = "";
    public static String installParam = "";
    public static String payByText = "";
    public static boolean featureDisabled;
    public static String regName = "";
    public static String regNick = "";
    public static String regEmail = "";
    public static String regPassword = "";
    public static String regBirthDate = "";
    public static String regCountry = "";
    public static String regLanguage = "";
    public static String regGender = "";
    public static String dialPrefix = "";
    public static String numberFormat = "";
    public static String countryLabel = "";

    // ---------------------------------------------------------------- contacts, files, counters

    public static Vector outbox = new Vector();
    public static boolean outboxPending;
    public static boolean syncContacts = true;
    public static boolean syncPending;
    public static Vector pendingAdds = new Vector();
    public static Vector pendingRemovals = new Vector();
    /** Triples [click info, file name, failure count] of the downloaded splashes. */
    public static Vector splashInfo = new Vector();
    public static String fileSuffix = "";
    /** Pairs [page name, last access millis] of the cache pages. */
    public static Vector accessTimes = new Vector();
    public static String profileNote = "";
    public static int fileCounter;
    public static int messageCounter;
    public static int retryCounter;
    public static int lastNotice = -1;
    public static String twitterUser = "";
    public static String twitterPassword = "";
    public static int profileVisibility;
    /** Store-name infix between a store's base name and profile.id. */
    public static String storePrefix = "";
    public static boolean upgradePending;
    private static boolean useNewStore = true;
    public static Platform platform = new Platform();

    // ---------------------------------------------------------------- worker

    private static final Object lock = new Object();
    private static Thread worker;
    private static boolean workerRunning;
    private static boolean started;

    /** Record stores of the program's own data. */
    private static final String VERSION_STORE = "p";
    private static final String SETTINGS_STORE = "settings";

    public MXit() {
        instance = this;
    }

    public static MXit getInstance() {
        return instance;
    }

    // ================================================================ MIDlet

    /**
     * First call: loads settings and texts, takes the server addresses from the app properties,
     * starts the worker and the canvas. Later calls resume the canvas.
     */
    protected void startApp() {
        if (started) {
            MainCanvas.activate();
            return;
        }
        started = true;
        profile = new Profile();
        self = profile;
        account = new Contact();
        account.address = "";
        account.name = "";
        platform.name = platformName();
        firstStart = loadRecord(SETTINGS_STORE) == null;
        loadState();
        loadTexts();
        socketAddress = getProperty("hl", socketAddress);
        httpAddress = getProperty("hh", httpAddress);
        fallbackAddress = socketAddress;
        defaultHttpAddress = httpAddress;
        workerRunning = true;
        worker = new Thread(new Runnable() {
            public void run() {
                runWorker();
            }
        });
        worker.start();
        MainCanvas.activate();
    }

    protected void pauseApp() {
        saveSettings();
    }

    /** What the canvas's finish() does at exit, without notifyDestroyed. */
    protected void destroyApp(boolean unconditional) {
        saveSettings();
        MainCanvas.drawState = 5;
        if (MainCanvas.network != null) {
            MainCanvas.network.requestStop();
        }
        workerRunning = false;
        wakeWorker();
    }

    /**
     * Native commands (when the canvas does not draw the soft keys) go to the top screen as a
     * soft key would send them.
     */
    public void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
        if (c instanceof Command) {
            Screen2 top = MainCanvas.peekScreen();
            if (top != null) {
                top.execute((Command) c);
            } else {
                MainCanvas.instance.processEvent((Command) c);
            }
        }
    }

    /** Reads an application property (JAD or manifest). */
    public static String getProperty(String key, String def) {
        String v = instance == null ? null : instance.getAppProperty(key);
        return v == null ? def : v;
    }

    // ================================================================ worker and hooks

    /** The background worker: the upgrade step, the outbox and the contact sync. */
    private static void runWorker() {
        while (workerRunning) {
            if (MainCanvas.drawState == 2) {
                // A version change: the stored data stays; the store format is checked again
                // at the first contact list (upgradePending).
                upgradePending = loadRecord(VERSION_STORE) != null;
                MainCanvas.drawState = 1;
            }
            // Set by the start of a connection (checkSkinAndStart) or a login; only a logout clears it.
            online |= loggedIn;
            if (outboxPending) {
                synchronized (outbox) {
                    while (!outbox.isEmpty()) {
                        Object item = outbox.firstElement();
                        outbox.removeElementAt(0);
                        if (item instanceof String && MainCanvas.network != null) {
                            MainCanvas.network.sendCommand((String) item, null);
                        }
                    }
                }
                outboxPending = false;
            }
            if (syncPending && MainCanvas.network != null && loggedIn) {
                MainCanvas.network.syncContacts();
                syncPending = false;
            }
            synchronized (lock) {
                try {
                    lock.wait(250);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public static void wakeWorker() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Display-dependent set-up, before the menu styles are built. */
    public static void initDisplay() {
        if (MainCanvas.instance != null) {
            touchSupported = MainCanvas.instance.hasPointerEvents();
            keyRepeat = MainCanvas.instance.hasRepeatEvents();
        }
        lowMemoryDevice = Runtime.getRuntime().totalMemory() < 1000000L;
    }

    /** The canvas changed size: lay everything out again. */
    public static void onCanvasResized() {
        MainCanvas.instance.rebuildLayout();
    }

    /** Hands the received events to the canvas, on the canvas thread. */
    public static void processEvents() {
        ChatEvent.dispatch();
        MainCanvas.instance.refresh();
    }

    /** Stops all network use (before the offer to download a new client). */
    public static void stopNetwork() {
        ConnectionWorker.enabled = false;
    }

    public static boolean isNetworkAllowed() {
        return true;
    }

    /** Asks for a login; the canvas loop connects once (a submitted login form sends its own). */
    public static void connect() {
        connectPending = true;
        connectRequested = true;
    }

    /** Set by connect, cleared when the canvas loop connects. */
    public static boolean connectRequested;

    public static void openUrl(String url) {
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    /** A payload that is no absolute URL is taken as a host name. */
    public static String resolveUrl(String url) {
        if (url == null) {
            return "";
        }
        return url.indexOf("://") >= 0 ? url : "http://" + url;
    }

    /** Action 75 (launch an item of a list); the target is not known from the code. */
    public static void launch(int[] args) {
    }

    /** Action 113 hands over a command payload; the target is not known from the code. */
    public static void handle(Object payload) {
    }

    /** Starts the feature behind the opt-in once the user has accepted it. */
    public static void startOptIn(Object data) {
        if (optInAccepted) {
            optInRequired = false;
            saveSettings();
        }
    }

    /** Applies the server configuration sent with the login reply. */
    public static void applyConfig(String config) {
        if (config == null || config.length() == 0) {
            return;
        }
        String[] items = split(config, ';');
        for (int i = 0; i < items.length; i++) {
            int eq = items[i].indexOf('=');
            if (eq > 0) {
                String key = items[i].substring(0, eq);
                String value = items[i].substring(eq + 1);
                if (key.equals("cr")) {
                    preferredServers.removeAllElements();
                    String[] servers = split(value, ',');
                    for (int j = 0; j < servers.length; j++) {
                        preferredServers.addElement(servers[j]);
                        preferredServers.addElement("");
                        preferredServers.addElement("");
                    }
                }
            }
        }
    }

    public static void sendCommand(String params) {
        MainCanvas.network.sendCommand(params, null);
    }

    /** Nothing is buffered outside the worker's queues. */
    public static void flushPendingData() {
        hasPendingData = false;
    }

    // ================================================================ login and accounts

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /** Online in this run, or activated: the login forms then log in without the setup service. */
    public static boolean isOnline() {
        return online || isActivated();
    }

    public static String getLogin() {
        return login;
    }

    public static void setLogin(String name) {
        login = name == null ? "" : name;
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String value) {
        password = value == null ? "" : value;
    }

    public static String getStoredPassword() {
        return storedPassword;
    }

    public static void setStoredPassword(String value) {
        storedPassword = value == null ? "" : value;
    }

    public static boolean savePasswordEnabled() {
        return rememberUser;
    }

    public static void setLoginState(int state, boolean save) {
        loginState = state;
        if (save) {
            saveSettings();
        }
    }

    /** Own auto-login (login level 2). */
    public static void setAutoLogin(boolean on) {
        rememberPassword = on;
        if (on) {
            rememberUser = true;
        }
        settingsChanged = true;
    }

    /** Auto-login of the gateway account of a network. */
    public static void setAutoLogin(int network, boolean on) {
        if (network >= 0 && network < networkAutoLogin.length) {
            networkAutoLogin[network] = on;
        }
        settingsChanged = true;
    }

    public static boolean canAutoLogin() {
        return true;
    }

    /** Stored login level (slot 3) of the current account. */
    public static int getLoginLevel() {
        int i = accountIndex * 5 + 3;
        if (i < accounts.size() && accounts.elementAt(i) instanceof Integer) {
            return ((Integer) accounts.elementAt(i)).intValue();
        }
        return 0;
    }

    public static boolean hasAccount() {
        return accounts.size() >= 5;
    }

    public static boolean isMultiAccount() {
        return accounts.size() > 5;
    }

    /** One Contact per stored account: address = user id, name and fullName = login name. */
    public static Vector getAccountList() {
        Vector list = new Vector();
        for (int i = 0; i + 4 < accounts.size(); i += 5) {
            list.addElement(accountEntry(i / 5));
        }
        return list;
    }

    private static Contact accountEntry(int index) {
        Contact c = new Contact();
        int base = index * 5;
        c.address = (String) accounts.elementAt(base);
        c.name = (String) accounts.elementAt(base + 1);
        c.fullName = c.name;
        String pass = (String) accounts.elementAt(base + 2);
        c.passwords = new String[] { pass.length() > 0 ? pass : null };
        Object mode = accounts.elementAt(base + 4);
        c.connectionType = mode instanceof Integer ? ((Integer) mode).intValue() : 0;
        return c;
    }

    public static Contact getActiveAccount() {
        if (accountIndex * 5 + 4 < accounts.size()) {
            return accountEntry(accountIndex);
        }
        return account;
    }

    /** Makes the chosen account entry current. */
    public static void selectAccount(Contact c) {
        int i = accounts.indexOf(c.address);
        if (i >= 0) {
            accountIndex = i / 5;
            setLogin((String) accounts.elementAt(i + 1));
            setPassword((String) accounts.elementAt(i + 2));
            account = c;
        }
    }

    /** Stores the current credentials under the account's address. */
    public static void storeAccount(Contact c, Object data, boolean select) {
        int i = accounts.indexOf(c.address);
        if (i < 0) {
            accounts.addElement(c.address);
            accounts.addElement(getLogin());
            accounts.addElement(getStoredPassword());
            accounts.addElement(new Integer(rememberPassword ? 2 : rememberUser ? 1 : 0));
            accounts.addElement(new Integer(loginMode));
            accountCount++;
            i = accounts.size() - 5;
        } else {
            accounts.setElementAt(getLogin(), i + 1);
            accounts.setElementAt(getStoredPassword(), i + 2);
        }
        if (select) {
            accountIndex = i / 5;
        }
        if (sessionToken.length() > 0) {
            sessions.put(c.address, sessionToken);
        }
        saveAccounts();
    }

    /** Updates the stored entry of the logged-in, already known user id. */
    public static void updateAccount(String loginName) {
        int i = accounts.indexOf(profile.id);
        if (i >= 0) {
            accounts.setElementAt(loginName, i + 1);
            accounts.setElementAt(getPassword(), i + 2);
        }
    }

    public static void removeAccount(String address) {
        int i = accounts.indexOf(address);
        if (i >= 0 && i % 5 == 0) {
            for (int k = 0; k < 5; k++) {
                accounts.removeElementAt(i);
            }
            accountCount = accounts.size() / 5;
            accountIndex = 0;
            sessions.remove(address);
            saveAccounts();
        }
    }

    public static boolean isTemporary() {
        return temporary;
    }

    public static void clearTemporary() {
        temporary = false;
    }

    /** Registered flag of network 0 (the own service). */
    public static boolean isRegistered() {
        return registered[0];
    }

    public static void setRegistered(int network, boolean on) {
        if (network >= 0 && network < registered.length) {
            registered[network] = on;
        }
    }

    public static void setAccountName(int network, String name) {
        networkUser[network] = name == null ? "" : name;
    }

    public static void setAccountPassword(int network, String value) {
        networkPassword[network] = value == null ? "" : value;
    }

    public static String getAccountUser(int network) {
        return networkUser[network];
    }

    /** Activated once the setup service's reply (code 0) is stored; until then the forms ask for the code. */
    public static boolean isActivated() {
        return supplier.length() > 0;
    }

    public static boolean needsVerification() {
        return false;
    }

    public static void setSessionToken(String token) {
        sessionToken = token == null ? "" : token;
    }

    public static boolean isSessionValid() {
        return sessionToken.length() > 0;
    }

    /** Takes the stored session of the current account. */
    public static void restoreSession() {
        Object token = sessions.get(account.address);
        if (token != null) {
            sessionToken = (String) token;
        }
    }

    /** Ends the session on this side. */
    public static void logout() {
        loggedIn = false;
        online = false;
        connectPending = false;
        authenticated = false;
        if (account != null) {
            sessions.remove(account.address);
        }
        sessionToken = "";
    }

    /** Drops the per-account cached data. */
    public static void clearCache() {
        accessTimes.removeAllElements();
    }

    /** First success of a session: the own objects take the user id. */
    public static void onLogin() {
        profile.address = profile.id;
        account.address = profile.id;
        account.name = getLogin();
        if (profile.name.length() == 0) {
            profile.name = getLogin();
        }
        lastLoginName = getLogin();
        Contact.load();
        // Also after a reconnect: the next contact list ends the progress display.
        MainCanvas.contactListReceived = false;
    }

    /** "id=" of every packet: the login name until the server has given the user id. */
    public static String getUserId() {
        return loggedIn && profile.id.length() > 0 ? profile.id : getLogin();
    }

    public static void setStatusMessage(String text) {
        profile.statusLabel = text;
        profile.statusMessage = text;
        // The status button under header 80 of the presence form shows the new text.
        MenuScreen form = MainCanvas.presenceForm;
        if (form != null && form.indexOf(80) >= 0) {
            form.getItem(form.indexOf(80) + 1).setText(text);
        }
    }

    public static boolean isFirstStart() {
        return firstStart;
    }

    /** The phone number supplied by the installer is the login. */
    public static boolean isPhoneLogin() {
        return hasMobileProperty();
    }

    public static boolean hasMobileProperty() {
        return getProperty("m", "").length() > 0;
    }

    // ================================================================ client description

    public static String getVersion() {
        return getProperty("MIDlet-Version", "1.0");
    }

    public static String getLocale() {
        String l = System.getProperty("microedition.locale");
        return l == null || l.length() == 0 ? "en" : l;
    }

    public static String getLocale(boolean full, int variant) {
        String l = getLocale();
        return full ? l : (l.length() > 2 ? l.substring(0, 2) : l);
    }

    public static String getClientId() {
        return "JM";
    }

    public static String getClientModel() {
        String p = System.getProperty("microedition.platform");
        return p == null ? "" : p;
    }

    public static String getPlatform() {
        return platform.name;
    }

    private static String platformName() {
        String p = getClientModel();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < p.length() && sb.length() < 12; i++) {
            char ch = p.charAt(i);
            if (Character.isDigit(ch) || Character.isLowerCase(ch) || Character.isUpperCase(ch)) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** Second login field: the stand-in server takes it as the password. */
    public static String getDeviceId() {
        return getPassword();
    }

    public static int getVideoCaps() {
        return 0;
    }

    public static int getKeyboardType() {
        return 0;
    }

    public static int getEmoticonSet() {
        return 0;
    }

    public static int getDrawVersion() {
        return 1;
    }

    public static String getDownloadName() {
        return platform.name;
    }

    public static boolean hasCountryCode() {
        return self.countryCode != null && self.countryCode.length() > 0;
    }

    public static String getCountryCode() {
        return self.countryCode;
    }

    public static String getDialPrefix() {
        return dialPrefix;
    }

    // ================================================================ persistence

    public static byte[] loadRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    private static void writeRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }

    /** A stream over the first record of a store; throws when the store is missing. */
    public static DataInputStream openStore(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        } finally {
            closeStore(rs);
        }
    }

    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    public static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** Wallpapers are kept in record stores: the file name is a store name. */
    public static void deleteFile(String name) {
        deleteStore(name);
    }

    public static void saveFile(String name, byte[] data) {
        writeRecord(name, data);
    }

    /** Writes every setting, the login and the accounts, and the version record "p". */
    public static synchronized void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeAll(out);
            out.flush();
            writeRecord(SETTINGS_STORE, bytes.toByteArray());
            writeRecord(VERSION_STORE, toBytes(getVersion()));
            settingsChanged = false;
        } catch (Exception e) {
        }
    }

    /** The state is part of the one stored snapshot. */
    public static void saveState() {
        saveSettings();
    }

    public static void saveAccounts() {
        saveSettings();
    }

    /** Re-reads the stored snapshot. */
    public static synchronized void loadState() {
        byte[] data = loadRecord(SETTINGS_STORE);
        if (data == null) {
            return;
        }
        try {
            readAll(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (Exception e) {
        }
    }

    /** The local profile copy is part of the stored snapshot; it is current already. The list shows its name again. */
    public static void restoreProfile() {
        loadState();
        if (MainCanvas.mainForm != null && profile.title.length() > 0) {
            MainCanvas.mainForm.setTitle(profile.title);
        }
    }

    /** Persists the contact list. */
    public static void saveContacts() {
        saveContacts(true);
    }

    public static void saveContacts(boolean all) {
        Contact.saveAll();
    }

    /** Contacts go to the "acnew" store (true) or the old "ac" store; the upgrade check is done. */
    public static void setUseNewStore(boolean on) {
        useNewStore = on;
        upgradePending = false;
    }

    /** All options back to their defaults (after a version change). */
    public static void resetDefaults() {
        fullScreen = true;
        customSoftKeys = true;
        middleSoftKey = false;
        editorActive = true;
        customTextInput = true;
        nativeInput = false;
        touchEnabled = touchSupported;
        autoRepeat = true;
        colorEnabled = true;
        compactMenu = false;
        subMenus = true;
        keepScreens = false;
        skipUnneededPaint = false;
        avatarsEnabled = true;
        avatarMode = 1;
        statusLinesEnabled = true;
        orderMode = 0;
        selectFirstContact = false;
        carouselEnabled = true;
        quickSwitchLevel = 1;
        hashShortcutsEnabled = true;
        backShortcutAllowed = true;
        eightShortcutAllowed = true;
        nineShortcutAllowed = true;
        starShortcutAllowed = true;
        offerAddExtra = false;
        hideOffline = false;
        showClock = true;
        moodEnabled = true;
        compactMode = false;
        textSize = 0;
        fontSize = Font.SIZE_MEDIUM;
        altIcons = false;
        exitAnimation = true;
        defaultColor = -1;
        idleTimeout = -1;
        keepAlive = false;
        volume = 100;
        savedVolume = 100;
        muted = false;
        vibrateEnabled = true;
        flashBacklightOnAlert = false;
        alertsEnabled = false;
        for (int c = 0; c < alertOn.length; c++) {
            for (int e = 0; e < alertOn[c].length; e++) {
                alertOn[c][e] = true;
                alertTone[c][e] = 1;
            }
        }
        for (int i = 0; i < notifySound.length; i++) {
            notifySound[i] = true;
            notifyVibrate[i] = true;
        }
    }

    /** Option 303 ("##" and form 26): toggles the hash shortcuts. */
    public static void toggleHashOption() {
        hashShortcutsEnabled = !hashShortcutsEnabled;
        saveSettings();
    }

    private static void writeAll(DataOutputStream out) throws Exception {
        boolean[] flags = {
            fullScreen, customSoftKeys, middleSoftKey, editorActive, customTextInput, nativeInput,
            touchEnabled, autoRepeat, colorEnabled, compactMenu, subMenus, keepScreens,
            skipUnneededPaint, avatarsEnabled, statusLinesEnabled, selectFirstContact,
            carouselEnabled, hashShortcutsEnabled, backShortcutAllowed, eightShortcutAllowed,
            nineShortcutAllowed, starShortcutAllowed, offerAddExtra, keyReleaseSeen, hideOffline,
            showClock, moodEnabled, compactMode, altIcons, exitAnimation, keepAlive, muted,
            vibrateEnabled, flashBacklightOnAlert, backupEnabled, optInAccepted, optInRequired,
            alertsEnabled, rememberPassword, rememberUser, rememberLogin, authenticated,
            wasAuthenticated, newInstall, directConnection, useReaderThread, slowUpload,
            dualEncrypt, syncContacts, featureDisabled, upgradePending, useNewStore,
            credentialsEnabled
        };
        out.writeInt(flags.length);
        for (int i = 0; i < flags.length; i++) {
            out.writeBoolean(flags[i]);
        }
        int[] ints = {
            avatarMode, orderMode, quickSwitchLevel, textSize, fontSize, themeIndex,
            wallpaperIndex, defaultColor, idleTimeout, volume, savedVolume, loginFlags, loginState,
            loginMode, lastForm, accountIndex, accountCount, presence, connectionType,
            connectionMode, connectFailures, storedPollDelay, pollDelayRepeats, fileCounter,
            messageCounter, retryCounter, lastNotice, profileVisibility, profile.gender,
            profile.selectedEmoticon
        };
        out.writeInt(ints.length);
        for (int i = 0; i < ints.length; i++) {
            out.writeInt(ints[i]);
        }
        out.writeLong(totalOnlineTime);
        out.writeLong(profileStamp);
        String[] strings = {
            exitMessage, lastLoginName, login, storedPassword, sessionToken, cachedAddress,
            proxyHost, proxyPort, supplier, packageName, domain, language, setupCategory,
            serverParams, serviceNumber, installParam, payByText, regName, regNick, regEmail,
            regPassword, regBirthDate, regCountry, regLanguage, regGender, dialPrefix,
            numberFormat, countryLabel, profileNote, twitterUser, twitterPassword, storePrefix,
            profile.id, profile.title, profile.formattedName, profile.fullName,
            profile.firstName, profile.lastName, profile.email, profile.birthdate,
            profile.mobileNumber, profile.name, profile.statusLabel == null ? "" : profile.statusLabel
        };
        out.writeInt(strings.length);
        for (int i = 0; i < strings.length; i++) {
            out.writeUTF(strings[i] == null ? "" : strings[i]);
        }
        out.writeBoolean(profile.hideNumber);
        writeVector(out, wallpapers);
        writeVector(out, accounts);
        writeVector(out, preferredServers);
        writeVector(out, splashInfo);
        writeVector(out, accessTimes);
        out.writeInt(sessions.size());
        for (java.util.Enumeration e = sessions.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            out.writeUTF(key);
            out.writeUTF((String) sessions.get(key));
        }
        for (int i = 0; i < registered.length; i++) {
            out.writeBoolean(registered[i]);
            out.writeBoolean(networkAutoLogin[i]);
            out.writeUTF(networkUser[i]);
            out.writeUTF(networkPassword[i]);
        }
        for (int c = 0; c < alertOn.length; c++) {
            for (int e = 0; e < alertOn[c].length; e++) {
                out.writeBoolean(alertOn[c][e]);
                out.writeInt(alertTone[c][e]);
            }
        }
        for (int i = 0; i < notifySound.length; i++) {
            out.writeBoolean(notifySound[i]);
            out.writeBoolean(notifyVibrate[i]);
        }
    }

    private static void readAll(DataInputStream in) throws Exception {
        boolean[] flags = new boolean[in.readInt()];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = in.readBoolean();
        }
        int k = 0;
        fullScreen = flags[k++]; customSoftKeys = flags[k++]; middleSoftKey = flags[k++]; editorActive = flags[k++];
        customTextInput = flags[k++]; nativeInput = flags[k++]; touchEnabled = flags[k++]; autoRepeat = flags[k++];
        colorEnabled = flags[k++]; compactMenu = flags[k++]; subMenus = flags[k++]; keepScreens = flags[k++];
        skipUnneededPaint = flags[k++]; avatarsEnabled = flags[k++]; statusLinesEnabled = flags[k++];
        selectFirstContact = flags[k++]; carouselEnabled = flags[k++]; hashShortcutsEnabled = flags[k++];
        backShortcutAllowed = flags[k++]; eightShortcutAllowed = flags[k++]; nineShortcutAllowed = flags[k++];
        starShortcutAllowed = flags[k++]; offerAddExtra = flags[k++]; keyReleaseSeen = flags[k++];
        hideOffline = flags[k++]; showClock = flags[k++]; moodEnabled = flags[k++]; compactMode = flags[k++];
        altIcons = flags[k++]; exitAnimation = flags[k++]; keepAlive = flags[k++]; muted = flags[k++];
        vibrateEnabled = flags[k++]; flashBacklightOnAlert = flags[k++]; backupEnabled = flags[k++];
        optInAccepted = flags[k++]; optInRequired = flags[k++]; alertsEnabled = flags[k++];
        rememberPassword = flags[k++]; rememberUser = flags[k++]; rememberLogin = flags[k++];
        authenticated = flags[k++]; wasAuthenticated = flags[k++]; newInstall = flags[k++];
        directConnection = flags[k++]; useReaderThread = flags[k++]; slowUpload = flags[k++];
        dualEncrypt = flags[k++]; syncContacts = flags[k++]; featureDisabled = flags[k++];
        upgradePending = flags[k++]; useNewStore = flags[k++]; credentialsEnabled = flags[k++];
        int[] ints = new int[in.readInt()];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = in.readInt();
        }
        k = 0;
        avatarMode = ints[k++]; orderMode = ints[k++]; quickSwitchLevel = ints[k++]; textSize = ints[k++];
        fontSize = ints[k++]; themeIndex = ints[k++]; wallpaperIndex = ints[k++]; defaultColor = ints[k++];
        idleTimeout = ints[k++]; volume = ints[k++]; savedVolume = ints[k++]; loginFlags = ints[k++];
        loginState = ints[k++]; loginMode = ints[k++]; lastForm = ints[k++]; accountIndex = ints[k++];
        accountCount = ints[k++]; presence = ints[k++]; connectionType = ints[k++];
        connectionMode = ints[k++]; connectFailures = ints[k++]; storedPollDelay = ints[k++];
        pollDelayRepeats = ints[k++]; fileCounter = ints[k++]; messageCounter = ints[k++];
        retryCounter = ints[k++]; lastNotice = ints[k++]; profileVisibility = ints[k++];
        profile.gender = ints[k++]; profile.selectedEmoticon = ints[k++];
        totalOnlineTime = in.readLong();
        profileStamp = in.readLong();
        String[] strings = new String[in.readInt()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        k = 0;
        exitMessage = strings[k++]; lastLoginName = strings[k++]; login = strings[k++]; storedPassword = strings[k++];
        sessionToken = strings[k++]; cachedAddress = strings[k++]; proxyHost = strings[k++]; proxyPort = strings[k++];
        supplier = strings[k++]; packageName = strings[k++]; domain = strings[k++]; language = strings[k++];
        setupCategory = strings[k++]; serverParams = strings[k++]; serviceNumber = strings[k++]; installParam = strings[k++];
        payByText = strings[k++]; regName = strings[k++]; regNick = strings[k++]; regEmail = strings[k++];
        regPassword = strings[k++]; regBirthDate = strings[k++]; regCountry = strings[k++]; regLanguage = strings[k++];
        regGender = strings[k++]; dialPrefix = strings[k++]; numberFormat = strings[k++]; countryLabel = strings[k++];
        profileNote = strings[k++]; twitterUser = strings[k++]; twitterPassword = strings[k++]; storePrefix = strings[k++];
        profile.id = strings[k++]; profile.title = strings[k++]; profile.formattedName = strings[k++];
        profile.fullName = strings[k++]; profile.firstName = strings[k++]; profile.lastName = strings[k++];
        profile.email = strings[k++]; profile.birthdate = strings[k++]; profile.mobileNumber = strings[k++];
        profile.name = strings[k++];
        profile.statusLabel = strings[k].length() == 0 ? null : strings[k];
        profile.statusMessage = profile.statusLabel;
        k++;
        profile.hideNumber = in.readBoolean();
        readVector(in, wallpapers);
        readVector(in, accounts);
        readVector(in, preferredServers);
        readVector(in, splashInfo);
        readVector(in, accessTimes);
        sessions.clear();
        for (int i = in.readInt(); i > 0; i--) {
            String key = in.readUTF();
            sessions.put(key, in.readUTF());
        }
        for (int i = 0; i < registered.length; i++) {
            registered[i] = in.readBoolean();
            networkAutoLogin[i] = in.readBoolean();
            networkUser[i] = in.readUTF();
            networkPassword[i] = in.readUTF();
        }
        for (int c = 0; c < alertOn.length; c++) {
            for (int e = 0; e < alertOn[c].length; e++) {
                alertOn[c][e] = in.readBoolean();
                alertTone[c][e] = in.readInt();
            }
        }
        for (int i = 0; i < notifySound.length; i++) {
            notifySound[i] = in.readBoolean();
            notifyVibrate[i] = in.readBoolean();
        }
        if (password.length() == 0) {
            password = storedPassword;
        }
        if (accountIndex * 5 < accounts.size()) {
            account.address = (String) accounts.elementAt(accountIndex * 5);
            account.name = (String) accounts.elementAt(accountIndex * 5 + 1);
        }
    }

    /** Vectors of Strings and Integers. */
    private static void writeVector(DataOutputStream out, Vector v) throws Exception {
        out.writeInt(v.size());
        for (int i = 0; i < v.size(); i++) {
            Object o = v.elementAt(i);
            if (o instanceof Integer) {
                out.writeBoolean(true);
                out.writeInt(((Integer) o).intValue());
            } else {
                out.writeBoolean(false);
                out.writeUTF(o == null ? "" : o.toString());
            }
        }
    }

    private static void readVector(DataInputStream in, Vector v) throws Exception {
        v.removeAllElements();
        for (int i = in.readInt(); i > 0; i--) {
            if (in.readBoolean()) {
                v.addElement(new Integer(in.readInt()));
            } else {
                v.addElement(in.readUTF());
            }
        }
    }

    // ================================================================ texts

    /** Reads texts.txt: one "id=text" a line, UTF-8; "\n" in a text stands for a line break. */
    private static void loadTexts() {
        texts = new Hashtable();
        try {
            InputStream in = (instance != null ? instance.getClass() : MXit.class)
                    .getResourceAsStream("/texts.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            in.close();
            String[] lines = split(new String(bytes.toByteArray(), "UTF-8"), '\n');
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                int eq = line.indexOf('=');
                if (eq > 0 && line.charAt(0) != '#') {
                    String value = line.substring(eq + 1);
                    if (value.endsWith("\r")) {
                        value = value.substring(0, value.length() - 1);
                    }
                    texts.put(new Integer(parseInt(line.substring(0, eq).trim(), -1)),
                            replace(value, "\\n", "\n"));
                }
            }
        } catch (Exception e) {
        }
    }

    /** The text of an id; "" when there is none. */
    public static String getString(int id) {
        if (texts == null) {
            loadTexts();
        }
        Object s = texts.get(new Integer(id));
        return s == null ? "" : (String) s;
    }

    // ================================================================ string helpers

    public static String replace(String s, String find, String with) {
        if (s == null || find.length() == 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int at;
        while ((at = s.indexOf(find, from)) >= 0) {
            sb.append(s.substring(from, at)).append(with);
            from = at + find.length();
        }
        return sb.append(s.substring(from)).toString();
    }

    /** Splits at every separator; empty fields are kept ("" gives {""}). */
    public static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int from = 0;
        int at;
        while ((at = s.indexOf(sep, from)) >= 0) {
            parts.addElement(s.substring(from, at));
            from = at + 1;
        }
        parts.addElement(s.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static String padLeft(String s, int length, char c) {
        StringBuffer sb = new StringBuffer();
        for (int i = s.length(); i < length; i++) {
            sb.append(c);
        }
        return sb.append(s).toString();
    }

    public static String limit(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() > max ? s.substring(0, max) : s;
    }

    public static String ellipsize(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() > max ? s.substring(0, max - 3) + "..." : s;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean sameText(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.toLowerCase().equals(b.toLowerCase());
    }

    /** "#RRGGBB". */
    public static String colorCode(int rgb) {
        String hex = Integer.toHexString(rgb & 0xFFFFFF).toUpperCase();
        return "#" + padLeft(hex, 6, '0');
    }

    /** Display name of the own profile. */
    public static String formatName(Profile p) {
        if (p.fullName != null && p.fullName.length() > 0) {
            return p.fullName;
        }
        String first = p.firstName + (p.lastName.length() > 0 ? " " + p.lastName : "");
        return first.trim().length() > 0 ? first.trim() : getLogin();
    }

    /** A connection address without its scheme, for the status dump. */
    public static String formatAddress(String address) {
        if (address == null) {
            return "";
        }
        int i = address.indexOf("://");
        return i >= 0 ? address.substring(i + 3) : address;
    }

    /** Time-based part of a file name: yyyyMMddHHmmss and a dot. */
    public static String timeStamp() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) + two(c.get(Calendar.MONTH) + 1) + two(c.get(Calendar.DAY_OF_MONTH))
                + two(c.get(Calendar.HOUR_OF_DAY)) + two(c.get(Calendar.MINUTE))
                + two(c.get(Calendar.SECOND)) + ".";
    }

    private static String two(int v) {
        return v < 10 ? "0" + v : Integer.toString(v);
    }

    public static int percentOf(int value, int percent) {
        return value * percent / 100;
    }

    public static int divide(int a, int b) {
        return b == 0 ? 0 : a / b;
    }

    /** A gauge label showing its value: the previous value suffix is replaced. */
    public static String formatGaugeLabel(String label, int value) {
        if (label == null) {
            label = "";
        }
        int i = label.lastIndexOf('(');
        if (i > 0 && label.endsWith(")")) {
            label = label.substring(0, i).trim();
        }
        return label + " (" + value + ")";
    }

    // ================================================================ encoding

    /**
     * Message encryption: the UTF-8 bytes XOR the key's bytes, carried as base64. The same call
     * with encrypt false reverses it.
     */
    public static String encrypt(boolean encrypt, String key, String text) {
        byte[] keyBytes = toBytes(key == null || key.length() == 0 ? getDefaultKey() : key);
        byte[] data = encrypt ? toBytes(text) : fromBase64(text);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= keyBytes[i % keyBytes.length];
        }
        return encrypt ? base64(data) : decodeBytes(data);
    }

    /** The key that every client shares (a stand-in value). */
    public static String getDefaultKey() {
        return "default";
    }

    private static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String base64(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i += 3) {
            int b = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                b |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                b |= data[i + 2] & 0xFF;
            }
            sb.append(B64.charAt((b >> 18) & 63)).append(B64.charAt((b >> 12) & 63));
            sb.append(i + 1 < data.length ? B64.charAt((b >> 6) & 63) : '=');
            sb.append(i + 2 < data.length ? B64.charAt(b & 63) : '=');
        }
        return sb.toString();
    }

    private static byte[] fromBase64(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b = 0;
        int bits = 0;
        for (int i = 0; i < s.length(); i++) {
            int v = B64.indexOf(s.charAt(i));
            if (v < 0) {
                continue;
            }
            b = (b << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((b >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    /** Percent-encodes the UTF-8 bytes of s from index from on. */
    public static String urlEncode(String s, int from) {
        byte[] b = toBytes(s.substring(from));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    public static byte[] toBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    public static String decodeBytes(byte[] b) {
        if (b == null) {
            return "";
        }
        try {
            return new String(b, "UTF-8");
        } catch (Exception e) {
            return new String(b);
        }
    }

    /** Bytes that DataOutputStream.writeUTF writes for s, the 2-byte length included. */
    public static int utfLength(String s) {
        if (s == null) {
            return 2;
        }
        int n = 2;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            n += (c >= 1 && c <= 0x7F) ? 1 : (c <= 0x7FF ? 2 : 3);
        }
        return n;
    }

    /** data with key=value set: the value replaced when the key is there, else appended. */
    public static String setField(String key, String value, String data, char sep) {
        String[] items = split(data, sep);
        StringBuffer sb = new StringBuffer();
        boolean found = false;
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            if (items[i].startsWith(key + "=")) {
                sb.append(key).append('=').append(value);
                found = true;
            } else {
                sb.append(items[i]);
            }
        }
        if (!found) {
            sb.append(sep).append(key).append('=').append(value);
        }
        return sb.toString();
    }

    public static synchronized int nextSequence() {
        return ++sequence;
    }

    // ================================================================ dates

    /** Style 1: date "yyyy-mm-dd"; style 2: time "hh:mm:ss". */
    public static String formatDate(Date date, int style, boolean utc) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        if (style == 2) {
            return two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE)) + ":"
                    + two(c.get(Calendar.SECOND));
        }
        return c.get(Calendar.YEAR) + "-" + two(c.get(Calendar.MONTH) + 1) + "-"
                + two(c.get(Calendar.DAY_OF_MONTH));
    }

    /** Inverse of formatDate style 1; null when the text is no date. */
    public static Calendar parseDate(String text, int style) {
        String[] p = split(text == null ? "" : text.trim(), '-');
        if (p.length != 3) {
            return null;
        }
        int y = parseInt(p[0], -1);
        int m = parseInt(p[1], -1);
        int d = parseInt(p[2], -1);
        if (y < 0 || m < 1 || m > 12 || d < 1 || d > 31) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, y);
        c.set(Calendar.MONTH, m - 1);
        c.set(Calendar.DAY_OF_MONTH, d);
        return c;
    }

    /** Year of a date; 0 when there is no date. */
    public static int getYear(Calendar c) {
        return c == null ? 0 : c.get(Calendar.YEAR);
    }

    public static boolean isInPast(Calendar c) {
        return c != null && c.getTime().getTime() < System.currentTimeMillis();
    }

    // ================================================================ checks

    /** Login names and passwords: letters, digits and . _ - @ + */
    public static boolean isValid(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c)
                    || ".-_@+".indexOf(c) >= 0)) {
                return false;
            }
        }
        return true;
    }

    /** No login name is reserved on this side. */
    public static boolean isReserved(String name) {
        return false;
    }

    public static String getLoginError(String name) {
        return getString(1030);
    }

    /** No password is refused on this side. */
    public static boolean isRefusedPassword(String password) {
        return false;
    }

    private static boolean digits(String s, int from) {
        for (int i = from; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return s.length() > from;
    }

    /** An international or local phone number of 7 to 15 digits. */
    public static boolean isValidNumber(String s) {
        if (s == null) {
            return false;
        }
        int from = s.startsWith("+") ? 1 : 0;
        int n = s.length() - from;
        return digits(s, from) && n >= 7 && n <= 15;
    }

    /** Short service numbers: up to 6 digits. */
    public static boolean isShortCode(String s) {
        return s != null && s.length() <= 6 && digits(s, 0);
    }

    /** Digits of a number without blanks and dashes; a leading 0 takes the dial prefix. Null if
     * the text is no number. */
    public static String cleanNumber(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (" -()/.".indexOf(c) < 0) {
                sb.append(c);
            }
        }
        String n = sb.toString();
        if (!digits(n, 0)) {
            return null;
        }
        if (n.startsWith("0") && dialPrefix.length() > 0) {
            n = dialPrefix + n.substring(1);
        }
        return n;
    }

    public static boolean isInvalidFileName(String name) {
        if (name == null || name.trim().length() == 0) {
            return true;
        }
        for (int i = 0; i < name.length(); i++) {
            if ("\\/:*?\"<>|".indexOf(name.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    // ================================================================ drawing

    public static Image createImage(byte[] data) {
        return Image.createImage(data, 0, data.length);
    }

    public static void fillBox(Graphics g, int rgb, int x, int y, int w, int h) {
        int old = g.getColor();
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
        g.setColor(old);
    }

    public static void outlineBox(Graphics g, int rgb, int x, int y, int w, int h) {
        int old = g.getColor();
        g.setColor(rgb);
        g.drawRect(x, y, w, h);
        g.setColor(old);
    }

    /** The text when it fits, else cut with ".." to fit maxWidth. */
    public static String clipText(String text, int textWidth, Font font, int maxWidth) {
        if (textWidth <= maxWidth) {
            return text;
        }
        int dots = font.stringWidth("..");
        int n = text.length();
        while (n > 0 && font.substringWidth(text, 0, n) + dots > maxWidth) {
            n--;
        }
        return text.substring(0, n) + "..";
    }

    /** The status line of a row fitted to width. */
    public static String fitStatusLine(String name, String status, int width, Font font) {
        String s = status == null ? "" : status;
        return clipText(s, font.stringWidth(s), font, width);
    }

    /** Constraints of the native chat TextBox. */
    public static int getInputConstraints() {
        return TextField.ANY;
    }

    // ================================================================ alerts, tones, vibration

    /** Tone level of an alert (0 none) for a contact category and event. */
    public static int getAlertLevel(int category, int event) {
        if (category < 0 || category >= alertOn.length || event < 0 || event >= alertOn[0].length
                || !alertOn[category][event] || (event < notifySound.length && !notifySound[event])) {
            return 0;
        }
        return alertTone[category][event];
    }

    public static boolean shouldVibrate(int category, int event) {
        if (category < 0 || category >= alertOn.length || event < 0 || event >= alertOn[0].length) {
            return false;
        }
        return alertOn[category][event] && (event >= notifyVibrate.length || notifyVibrate[event]);
    }

    public static void setAlert(int category, int event, boolean on) {
        alertOn[category][event] = on;
        settingsChanged = true;
    }

    public static void setAlertTone(int category, int event, int tone) {
        alertTone[category][event] = tone;
        settingsChanged = true;
    }

    public static void setNotifySound(int index, boolean on) {
        notifySound[index] = on;
        settingsChanged = true;
    }

    public static void setNotifyVibrate(int index, boolean on) {
        notifyVibrate[index] = on;
        settingsChanged = true;
    }

    /** Plays the alert tone of the level and vibrates when asked. */
    public static void alert(boolean vibrate, int level) {
        if (level > 0 && level <= tones.length) {
            playTone(tones[level - 1]);
        }
        if (vibrate) {
            vibrate(300);
        }
    }

    public static void playTone(int note) {
        if (muted) {
            return;
        }
        try {
            Manager.playTone(note, 200, volume);
        } catch (Exception e) {
        }
    }

    public static void vibrate(int ms) {
        if (vibrateEnabled && instance != null) {
            Display.getDisplay(instance).vibrate(ms);
        }
    }

    public static void setVolume(int value) {
        volume = value;
        saveSettings();
    }

    /** Server alerts switched on again. */
    public static void enableAlerts(boolean on) {
        alertsEnabled = on;
        alertPending = false;
    }

    /** Refreshes a contact's avatar from its profile data. */
    public static void updateAvatar(Contact contact, Object avatarData, boolean force) {
        if (avatarsEnabled && contact != null && MainCanvas.instance != null) {
            MainCanvas.instance.repaint();
        }
    }

    /** Registered flag of another network's account (set by the 54 reply). */
    public static boolean isRegistered(int network) {
        return registered[network];
    }

    /** The id of a text (a subtitle given by its text keeps the id, so the form can find it), or -1. */
    public static int getTextId(String text) {
        getString(0);
        for (Enumeration e = texts.keys(); e.hasMoreElements();) {
            Object id = e.nextElement();
            if (texts.get(id).equals(text)) {
                return ((Integer) id).intValue();
            }
        }
        return -1;
    }
}
