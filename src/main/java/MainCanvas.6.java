import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Main canvas of the application.
 */
public final class MainCanvas extends Canvas implements Listener, Runnable {
    public static boolean debugMode = false;
    private static boolean busy = false;
    public static boolean paused = false;
    public static MainCanvas instance;        // singleton instance
    public static int canvasWidth;
    public static int canvasHeight;
    public static boolean closing = false;
    public static long timestamp;
    private byte[] key;
    public String[] cmdLabels;
    public String statusText = "";
    private String pendingText = "";
    public String currentForm2;
    public String chatId;
    private String chatJid = "";
    private String authCaption = "";
    private String login;
    public String[] items;
    public String[] options;
    private String[] conversionChoices;
    private boolean hasItems;
    private boolean options2;
    private String registrationUrl;
    private String authDetails;
    public boolean ready;
    public static Vector screenStack = new Vector();
    private Vector xItems = new Vector();
    Image image;
    public int mode;
    public boolean refreshNeeded;
    private static MenuScreen currentForm;
    public static Screen2 currentScreen;
    public static MenuScreen menuForm;
    public static MenuScreen optionsForm;
    public static MenuScreen mainForm;
    public static QueryScreen activeQuery;
    public static Controller controller;
    private static String pendingUpdate;
    private int[] keySequence = {53, 56, 53, 53, 54, 51, 51};
    public boolean started;
    private boolean waiting;
    private boolean stopped;
    private long pressTime;
    private long releaseTime;
    private long idleTime;
    public static Command okCommand;
    public static Command backCommand;
    private boolean repeating;
    private int repeatCount;
    private static int repeatLimit = 5;
    public static ConnectionWorker net;
    public static Vector queue = new Vector();
    public static int offsetX;
    public static int offsetY;

    /**
     * Validates and submits the login, registration or profile form.
     * @param cmd form menu option selected
     */
    private final void processForm(Command cmd) {
        int form = ((Integer) cmd.screen.tag).intValue();
        final int minLoginSize = form == 0 ? 7 : 4;
        MenuScreen menu = (MenuScreen) cmd.screen;
        ListEntry e = menu.findItemById(637);

        if (form == 0 && (chatJid.length() > 0 || authCaption.length() > 0)) {
            chatJid = "";
            authCaption = "";
            login = "";
        }

        // Get login
        String userName = chatJid.equals("") ? MXit.getLogin().equals("") ? form == 6
                ? ((Contact) e.getSelected().data).loginName : normaliseLogin(menu.findNextFolder(0).getText())
                : MXit.getLogin() : chatJid;

        // Get password
        String password = form == 2
                ? menu.getHeaderLabel(242) : authCaption.equals("")
                        ? menu.getHeaderLabel(form != 1 && form != 6 ? 242 : 243) : authCaption;

        if (authCaption.equals("") || password.equals("")) {
            authCaption = password;
            if (MXit.savePasswordEnabled() && form == 6) { // save password
                MXit.savePassword(authCaption);
            }
        }
        // Get name, gender, birthdate etc from register form
        String name = menu.getHeaderLabel(272);
        String email = menu.getHeaderLabel(264);
        String firstname = menu.getHeaderLabel(94);
        String lastname = menu.getHeaderLabel(95);
        String mobileInput = MXit.hasMobileProperty() ? MXit.getProperty("m", "") : menu.getHeaderLabel(241);
        String mobile = "";
        if (mobileInput != null && (mobile = normaliseLogin(mobileInput)) == null) {
            mobile = "";
        }
        boolean hidenumber = form == 2 ? menu.isItemChecked(246) : false;
        String birthdate = menu.getInputText(247);
        int genderIndex = 2;
        ListEntry gen;
        if ((gen = menu.findNextCheckedItem(249)) != null) {
            genderIndex = gen.index;
        }

        // Initialise or validate parameters
        String err = null; // pre-check error message
        boolean login0 = form != 4;
        boolean password0 = form != 6;
        boolean mobile0 = form != 4;
        boolean mobile1 = true;

        // Step 1: validate or extract data
        if (form == 0 || form == 1 || form == 6) {
            if (normaliseLogin(userName = form == 6 ? ((Contact) e.getSelected().data).loginName : menu.getInputText(638)) == null
                    && !MXit.isValid(userName) || MXit.isReserved(userName.toLowerCase())) {
                String saved = MXit.getLogin();
                String entered = saved != null && !saved.equals("") ? saved
                        : form == 6 ? ((Contact) e.getSelected().data).loginName : menu.getInputText(638);
                userName = entered.equals("") && chatJid.length() > 1 ? chatJid : entered;
                err = MXit.getLoginError(userName.toLowerCase());
                mobile1 = false;
            } else {
                String n = normaliseLogin(userName);
                if (n != null) {
                    userName = n;
                }
            }
        }

        if ((chatJid.equals("") || userName.equals(""))
                && userName != null) {
            chatJid = userName;
        }

        if (err == null) {
            if (mobile1 && login0 && password0
                    && (normaliseLogin(userName) == null || !MXit.isValid(userName))
                    && !MXit.isRegistered()) {
                String critical = MXit.getDialPrefix();
                err = "".equals(critical) ? MXit.getString(1065)
                        : MXit.replace(MXit.getString(1023), "$N", critical + "123456789");
                chatJid = "";
                MXit.setLogin("");
            } else if (mobile0 && password.length() < minLoginSize) {
                err = MXit.replace(MXit.getString(1029), "$N", Integer.toString(minLoginSize));
                authCaption = "";
            } else if (mobile0 && !MXit.isValid(password)) {
                err = MXit.getString(1030);
                authCaption = "";
            } else if (mobile0 && form != 1 && form != 6
                    && MXit.isLocal(password)) {
                err = MXit.getString(1028);
                authCaption = "";
            } else if (!login0 || form == 2) {
                Calendar date = MXit.parseDate(birthdate, 1);
                // Fullname
                if (name.length() < 2) {
                    err = MXit.replace(MXit.getString(1031), "$N", Integer.toString(2));
                } else if (genderIndex == 2) { // gender
                    err = MXit.getString(1032);
                } else if (MXit.getYear(date) < 1920) { // birthday
                    err = MXit.getString(628);
                } else if (!MXit.isInPast(date)) { // birthdate not in past
                    err = MXit.getString(1071);
                } else if (mobile.length() == 0 && mobileInput.length() > 0) { // mobile number not valid
                    String critical = MXit.getDialPrefix();
                    err = MXit.replace(MXit.getString(1023), "$N", critical + "123456789");
                } else if (email.length() == 0 && mobile.length() == 0) { // email or mobile needed
                    err = MXit.getString(647);
                }
            }
        }
        if (err == null) {
            // Step 2: save data
            if (form == 1 || form == 6) { // store user credentials for next session
                MXit.connectPending = true;
                if (e != null) {
                    if ((e.flags & 0xf) == 14) {
                        MXit.selectContact((Contact) e.getSelected().data);
                    }
                }
                resetState();
                buildUi();
            }
            StringBuffer changed = new StringBuffer();

            if (form == 2) { // profile update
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

            MXit.lastForm = form;

            if (!userName.equals(MXit.getLogin())
                    && (form == 0 || form == 1 || form == 6)) {
                MXit.setLogin(userName);
            }

            boolean passwordChanged = !password.equals(MXit.getPassword())
                    && password.length() > 0;

            if (form != 4 && passwordChanged) {
                MXit.setPassword(password);
            }

            if (form == 4 || form == 2) {
                if (mainForm != null && !"".equals(name)) {
                    mainForm.setTitle(name);
                    requestRedraw(1);
                }
                MXit.profile.fullName = name;
                MXit.profile.birthdate = birthdate;
                MXit.profile.gender = genderIndex;
                MXit.profile.mobileNumber = mobile;
                MXit.profile.email = email;
                if (form == 4) {
                    if (email.length() > 0) {
                        appendField(changed, email, 13);
                    }
                    if (mobile.length() > 0) {
                        appendField(changed, mobile, 15);
                    }
                }
            }

            MXit.saveSettings();

            if (form == 2) {
                pushScreen(mainForm);
                if (changed.length() > 0 || passwordChanged) {
                    net.sendCommand(changed.toString(), currentForm);
                }

                chatJid = "";
                authCaption = "";
            } else {
                if (form != 4) {
                    if (MXit.isOnline() && !MXit.isLoggedIn() || form == 6 || performAction(form)) {
                        if (form == 0) {
                            currentForm.removeSavedPosition();
                            buildScreen(4, true);
                            return;
                        }
                        checkSkinAndStart();
                    }
                    return;
                }
                if (changed.length() > 0) {
                    pendingUpdate = changed.toString();
                }
                QueryScreen query = new QueryScreen(cmd.screen, 201, 9, 6);
                query.setTextId(1001);
                query.addCommand(Command.defaultCommand);
                pushScreen(query);
            }
        } else {
            MXit.connectPending = false;
            if (form == 4) {
                sendTextQuiet(err, currentForm);
                return;
            }
            Screen2 previous = currentForm.parent;
            Screen2 screen = buildScreen(form, false);
            screen.parent = previous;
            sendTextQuiet(err, screen);
        }
    }

    /**
     * Sends the stored mobile number to the server when it differs from the contact's.
     * @param c the contact to compare with and update
     */
    public static final void syncStatus(final Contact c) {
        if (MXit.hasMobileProperty()) {
            String tmp = MXit.getProperty("m", "");
            if (!c.mobileNumber.equals(tmp)) {
                c.mobileNumber = tmp;
                StringBuffer changed = new StringBuffer();
                appendField(changed, c.mobileNumber, 15);
                net.sendCommand(changed.toString(), null);
                MXit.saveState();
            }
        }
    }

    /**
     * Appends a profile field as key, length code and value. Fields and their parts are
     * separated by the character 0x01.
     * @param a the StringBuffer to append the field to
     * @param s1 the field value
     * @param mode the mode to determine the key
     */
    public static final void appendField(final StringBuffer a, final String s1, final int mode) {
        if (a.length() > 0) {
            a.append('\u0001');
        }
        switch (mode) {
            case 2:
                a.append("birthdate\u000118");
                break;
            case 3:
                a.append("gender\u00012");
                break;
            case 4:
                a.append("hidenumber\u00012");
                break;
            case 5:
                a.append("fullname\u000110");
                break;
            case 10:
                a.append("title\u000110");
                break;
            case 11:
                a.append("firstname\u000110");
                break;
            case 12:
                a.append("lastname\u000110");
                break;
            case 13:
                a.append("email\u000110");
                break;
            case 14:
                a.append("/client/settings\u000110");
                break;
            case 15:
                a.append("mobilenumber\u000110");
                break;
            default:
                break;
        }
        a.append('\u0001' + s1);
    }

    /**
     * Requests the channel and setup data from the server.
     * @return the server reply
     */
    private Object[] fetchChannels(boolean getCountries, boolean getLanguages, boolean getImages, boolean getRegions,
            boolean getCities) {
        return net.httpGet(MXit.getProperty("r", "") + "?type=getchl" + "&getimg=" + getImages
                + "&getco=" + getCountries + "&getla=" + false + "&getre=" + getRegions
                + "&m=" + MXit.getLogin() + "&cc=" + (MXit.hasCountryCode() ? MXit.getCountryCode() : pendingText)
                + (getCities ? "&reg=" + MXit.encode(currentForm2, 0) : "")
                + "&getci=" + getCities
                + (canvasHeight <= 132 ? "&h=" + MenuScreen.headerFont.getHeight() : ""), true);
    }

    /**
     * Performs the server request for the given form.
     * @param form the specific form mode
     * @return     <em>true</em> if the request completed successfully
     */
    private boolean performAction(final int form) {
        int mxs_error = 0;
        Object[] reply = null;
        if (form == 3) {
            showMessage(107, activeQuery);

            String request = MXit.getProperty("r", "") + "?type=getset"
                    + "&ver=" + MXit.getVersion() + "&loc=" + MXit.getLocale() + "&cat=X" + "&m=" + MXit.getLogin()
                    + "&cid=" + MXit.getClientId() + "&cm=" + MXit.getClientModel();
            reply = net.httpGet(request, true);

        } else {
            MenuScreen form0 = ((MenuScreen) getVisibleScreen());

            // Get password/auth key
            String authKey = form0.getInputText(623);

            // Initialise or validate parameters
            String mobile = normaliseLogin(form0.getInputText(638));
            boolean mobile0 = true;

            // Step 1: validate login
            if (form == 0 || form == 1) {
                if (normaliseLogin(mobile = form0.getInputText(638)) == null && !MXit.isValid(mobile)
                        || MXit.isReserved(mobile.toLowerCase())) {
                    mobile = mobile.equals("") && chatJid.length() > 1 ? chatJid : mobile;
                    mobile0 = false;
                } else {
                    String n = normaliseLogin(mobile);
                    if (n != null) {
                        mobile = n;
                    }
                }

                if (form == 0) {
                    chatJid = mobile;
                }
            }
            String title = ((ListEntry) form0.entries.lastElement()).getText();
            if (authKey != null && !authKey.equals("")) {
                if (mobile == null) {
                    sendText(formatText(1023, MXit.serviceNumber + "123456789"), form0, false);
                    return false;
                }
                if (mobile0 && mobile.length() < 5 || title.length() < 5) {
                    mxs_error = 1058;
                }
            } else {
                mxs_error = 1065;
            }

            if (mxs_error == 0) {
                showMessage(59, form0);

                String request = registrationUrl + "?type=getpid"
                        + "&ver=" + MXit.getVersion() + "&loc=" + MXit.getLocale() + "&cat=X" + "&p=" + MXit.getPlatform()
                        + "&cc=" + (MXit.hasCountryCode() ? MXit.getCountryCode() : pendingText)
                        + "&reg=" + MXit.encode(currentForm2, 0) + "&lo=" + mobile + "&chr=" + title
                        + "&ci=" + MXit.encode(chatId, 0) + "&pa=" + form + "&sid="
                        + authDetails + "&cid=" + MXit.getClientId() + "&cm=" + MXit.getClientModel();
                reply = net.httpGet(request, true);
            }
        }

        if (mxs_error == 0) { // process registration profile & startup params
            mxs_error = 1137;
            try {
                String[] params = MXit.split(new String((byte[]) reply[1]), ';');

                int errorCode = Integer.parseInt(params[0]);
                if (errorCode == 1) {
                    key = MXit.toBytes(params[1]);
                    login = "";
                    mxs_error = 1056;
                } else if (errorCode == 2) {
                    authDetails = params[1];
                    key = MXit.toBytes(params[2]);
                    mxs_error = 1057;
                } else if (errorCode == 3 || errorCode == 4 || errorCode == 5 || errorCode == 9) {
                    mxs_error = 1140;
                } else {
                    if (errorCode == 7) {
                        authDetails = params[1];
                        key = MXit.toBytes(params[2]);
                        conversionChoices = MXit.split(params[3], '|');
                        login = "";
                        MXit.setPassword("");
                        MXit.setLogin("");

                        MXit.connectPending = false;
                        Screen2 previous = currentForm.parent;
                        Screen2 screen = buildScreen(form, false);
                        screen.parent = previous;

                        instance.dispatchMessage(MXit.getString(1063), screen, false, new Command(3, (short) 225), true, 3);
                        return false;
                    }
                    if (errorCode == 6) {
                        authDetails = params[1];
                        key = MXit.toBytes(params[2]);
                        chatJid = "";
                        authCaption = "";
                        login = "";
                        MXit.setPassword("");
                        MXit.setLogin("");
                        MXit.saveSettings();
                        String failText = formatText(626, MXit.serviceNumber);

                        MXit.connectPending = false;
                        Screen2 previous = currentForm.parent;
                        Screen2 screen = buildScreen(form, false);
                        screen.parent = previous;
                        sendText(failText, screen, false);

                        return false;
                    }
                    if (errorCode == 8) { // do nothing
                        MXit.connectPending = false;
                        return false;
                    }
                    mxs_error = 0;

                    cmdLabels = null;
                    items = null;
                    registrationUrl = null;
                    key = null;
                    MXit.supplier = params[1];
                    MXit.packageName = params[2];
                    MXit.domain = params[3];
                    MXit.serviceNumber = params[4];
                    MXit.installParam = params[5];
                    MXit.payByText = params[6];
                    MXit.language = params[7];
                    MXit.category = params[8];
                    MXit.serverParams = params[11];

                    if (params.length > 13) {
                        MXit.featureDisabled = !params[13].equals("true");
                    }
                    MXit.saveSettings();
                }
            } catch (Exception e) {}
        }

        // handle errors
        if (mxs_error != 0) {
            MXit.connectPending = false;
        }

        sendByCode(mxs_error, mxs_error == 1063 ? activeQuery : buildScreen(form, false), mxs_error == 1137);
        if (mxs_error == 0) { // completed successfully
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
            showMessage(77, activeQuery);

            Object[] reply = fetchChannels(false, false, true, false, false);
            try {
                String[] params = MXit.split(new String((byte[]) reply[1]), ';');
                registrationUrl = params[1];
                authDetails = params[2];
                key = MXit.toBytes(params[3]);
                cmdLabels = "".equals(params[4]) ? null : MXit.split(params[4], ',');
                statusText = params[6];
                pendingText = params[7];
                items = MXit.split(params[8], '|');
                MXit.serviceNumber = params[9];
                currentForm2 = params[10];
                MXit.installParam = params[11];
                MXit.payByText = params[12];
                options = MXit.split(params[13], '|');
                chatId = params[14];
                hasItems = !"".equals(items[0]);
                options2 = !"".equals(options[0]);
            } catch (Exception e) {
                key = null;

                sendByCode(1137, MXit.savePasswordEnabled() ? activeQuery.parent : activeQuery, true);
            }
        }
        if (key != null) {
            return true;
        }
        return false;
    }

    /**
     * Sets the font used for forms.
     * @param r the new font
     */
    public final void setFont(final Font r) {
        if (MenuScreen.bodyFont != r && getVisibleScreen().isContactView()) {
            ((ContactScreen) currentScreen).reset(true);
        }

        MenuScreen.bodyFont = r;
        MXit.fontSize = r.getSize();
        Theme.applyFont(r);
        MenuScreen.refreshAll(false);
        refreshCachedPages();
    }
}
