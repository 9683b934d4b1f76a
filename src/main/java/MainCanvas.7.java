import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Listener, Runnable
{
	public static boolean started = false;
	private static boolean paused = false;
	public static boolean visible = false;
	public static MainCanvas instance;
	static Display display;
	private static int frameCount;
	public static int width;
	public static int height;
	public boolean shown;
	/**
	 * Actions 24, 53, 159, 161 and 193 read the first element of this queue as the contact they
	 * act on, so it must be non-empty when those actions fire.
	 */
	private static Vector eventQueue = new Vector();
	public static boolean flag2 = false;
	public static boolean isActive = false;
	public static long lastActivity;
	private byte[] keyBytes;
	public String[] countryEntries;
	public String countryCode = "";
	private String countryName = "";
	public String languageCode;
	public String regionCode;
	private String loginUser = "";
	private String loginPassword = "";
	private String loginCode;
	public String[] languageEntries;
	public String[] regionEntries;
	private String[] loginOptions;
	private boolean hasLanguages;
	private boolean hasRegions;
	private String statusMessage;
	private String lastError;
	private boolean loggingIn;
	/**
	 * Starts as an empty Contact, and resetSession resets it to one; action 11 replaces it with a
	 * Contact payload and action 123 replaces it with the newly selected list row.
	 */
	public static Contact currentChat = new Contact();
	public static long lastPing;
	/**
	 * Holds room contacts whose members field is a comma-separated address list; action 224 takes
	 * one out, rewrites its members and appends it back, and action 123 drops a deleted room's
	 * entry.
	 */
	private static Vector pendingMessages = new Vector();
	public boolean busy;
	/**
	 * processEvent acts only while this equals STATE_CHAT; action 137 sets it back to 1, which
	 * makes later commands inert until it is set to 3 again.
	 */
	public static int type = 1;
	private static boolean historyLoaded;
	/**
	 * The branches for forms 22 and 29 cast the last element to a MenuScreen and read its check
	 * boxes.
	 */
	public static Vector history = new Vector();
	private Vector redrawQueue = new Vector();
	Image background;
	private Screen2 previousScreen;
	private int lastKey;
	public boolean repaintNeeded;
	private static MenuScreen loginForm;
	static Screen2 currentScreen;
	public static MenuScreen contactForm;
	public static MenuScreen formatForm;
	public static MenuScreen statusForm;
	private static MenuScreen subOptionsForm;
	static MenuScreen mainForm;
	private static MenuScreen pickerForm;
	public static Channel welcomeChannel;
	public static HistoryPanel historyPanel;
	private static Vector timers = new Vector();
	private static String buildInfo;
	private int[] secretKeys = { 53, 56, 53, 53, 54, 51, 51 };
	private int[] shortCodes = { 51, 54, 57, 56, 53 };
	private int secretIndex;
	private int shortCodeIndex;
	public boolean unlocked;
	private long lastKeyTime;
	public static Command okCommand;
	public static Command backCommand;
	public static Command exitCommand;
	public static int menuIndex;
	private int scrollOffset;
	private static int retryCount = 5;

	/** 0: remember nothing, 1: remember the user name, 2: remember user name and password. */
	private static int rememberLevel;
	public static Network network;
	public static Vector notices = new Vector();
	public static int offsetX;
	public static int offsetY;
	public static boolean fullScreen;
	/**
	 * splashFiles and splashFrames are parallel arrays with one entry per splash image, and
	 * splashLoaded has the same length of two.
	 */
	private String[] splashFiles = { "plas1.png", "plas2.png" };
	private int[] splashFrames = { 3, 3 };
	public boolean[] splashLoaded = new boolean[2];
	private boolean[] splashFlags;
	public int plasmaState;
	private Image cachedImage;
	private boolean splashDone;

	/**
	 * The only value of type for which processEvent does anything.
	 */
	protected static final int STATE_CHAT = 3;

	/**
	 * Entry point for every command; the action picks a case, and a case either finishes with its
	 * own return or breaks out to the MenuScreen.showForm call at the bottom.
	 */
	public final void processEvent(Command command) {
		try {
			if (type == STATE_CHAT) {
				Screen2 sender = getVisibleScreen();
				Screen2 senderForm = command.source;
				// Read once on entry so every branch sees the channel of the contact that was
				// current when the command arrived, or null if that contact has none.
				Channel channel = currentChat.hasChannel() ? currentChat.getChannel() : null;
				// Kept as a short so cases that share a label, such as 1 and 220 or 12, 189, 190
				// and 217, can tell which action fired.
				short action = command.action;

				switch (command.action) {
				case 0:
					// Code 5 with form data 4 wipes the stored login; any other code just returns
					// to the sender's parent screen.
					switch (command.code) {
					case 5:
						if (((Integer) senderForm.data).intValue() == 4) {
							// Session key, password, user name and keyBytes are all cleared before
							// buildScreen(0, true), so the rebuilt first screen starts without any
							// login data.
							MXit.sessionKey = "";
							MXit.setPassword("");
							MXit.setUserName("");
							this.keyBytes = null;
							buildScreen(0, true);
							return;
						}
						pushScreen(sender.parent);
						return;

					default:
						pushScreen(sender.parent);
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
					switch (command.code) {
					case 59:
						pushScreen(senderForm);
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
						ChoiceHelper.apply((ChoiceGroup) sender.getFormItem(3));
						ChoiceHelper.open(senderForm, false);
						return;

					case 77: {
						// The opt-in box is item 0 of the choice group at form item 3; settings
						// are saved only when its state differs from MXit.optInAccepted, and
						// startOptIn runs either way.
						ChoiceGroup cgTemp = (ChoiceGroup) sender.getFormItem(3);
						if (cgTemp != null) {
							boolean flag1 = cgTemp.isSelected(0);
							if (flag1 != MXit.optInAccepted) {
								MXit.optInAccepted = flag1;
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
					pushScreen(senderForm.kind != 1 && senderForm.kind != 10 ? senderForm : senderForm.parent);
					return;

				case 4:
					switch (command.code) {
					case 5:
						processForm(command);
						return;

					case 6:
						// Sets the shared busy flag before handing the job and the current account
						// name to network.schedule.
						Network.setBusy(true);
						network.schedule(150000, MXit.account.name);
						return;

					case 8: {
						// The payload is the account index, and menu items 1 and 3 hold the name
						// and password; both must be non-empty, so a name with an empty password
						// shows string 1144 and the form stays open.
						int selectedIndex = ((Integer) command.payload).intValue();
						MenuScreen nameMenu = (MenuScreen) sender;
						String name1 = nameMenu.getItem(1).getText();
						String name2 = nameMenu.getItem(3).getText();
						if (!"".equals(name1) && !"".equals(name2)) {
							MXit.setAccountName(selectedIndex, name1);
							MXit.setAccountPassword(selectedIndex, name2);
							network.login(name1, name2, "", Contact.accountFor(selectedIndex), selectedIndex);
							pushScreen(nameMenu.parent);
							return;
						}
						showMessageBox(MXit.getString(1144), sender, false, null, true, 1);
						return;
					}

					case 11: {
						// The group name comes from field 231; when validateName rejects it,
						// nothing is added and the form stays on screen.
						String groupName = sender.getFieldText(231);
						if (validateName(groupName)) {
							Contact group = new Contact(getStatusCode(sender), groupName);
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
						MenuScreen form = (MenuScreen) sender;
						String displayName = null;
						// sender.data holds the index of the account type chosen for the new
						// contact.
						int index = ((Integer) sender.data).intValue();
						String addedNumber = form.getField(0).getText();

						boolean firstNumberAdd = false;
						// For index 0 the number is normalised when option 136 is selected or the
						// number is not a short code; a null from normalizeNumber keeps the number
						// as typed.
						if (index == 0) {
							int selection = form.isSelected(136) ? 0 : 1;
							if (selection == 0 || !MXit.isShortCode(addedNumber)) {
								firstNumberAdd = true;
								String fNA = normalizeNumber(addedNumber);
								addedNumber = (fNA != null) ? fNA : addedNumber;
							}
						}

						// The display name typed by the user, read from the field whose id
						// Contact.fieldIdFor(0, 9) gives.
						String source = form.getValue(Contact.fieldIdFor(0, 9));

						// The checks run in order and the first failure sets displayName to an
						// error text: too short for Contact.getLimit(index, 2) unless a short code
						// gives string 1039, an invalid normalised number gives 1023, and a name
						// under two characters gives 1022; for example, a valid number with name
						// "A" ends with the 1022 text.
						if (!MXit.isShortCode(addedNumber) && addedNumber.length() < Contact.getLimit(index, 2)) {
							displayName = MXit.getString(1039) + Contact.getLimit(index, 2);
						}
						else if (index == 0 && firstNumberAdd && !MXit.isValidNumber(addedNumber)) {
							// The sample in the message is the country prefix followed by a fixed
							// digit string, showing the expected number layout.
							displayName = formatText(1023, MXit.getCountryPrefix() + "123456789");
						}
						else if (source.length() < 2) {
							displayName = formatText(1022, Integer.toString(2));
						}
						// Reusing displayName for the error text means null here signals that
						// every check passed.
						if (displayName == null) {
							String source2 = getStatusText(sender);
							// With no status text the group id comes from getStatusCode; otherwise
							// it is the groupId of the group found by that text.
							Contact contact = new Contact(
								source2.equals("") ? getStatusCode(sender) : Contact.findGroup(source2).groupId,
								source2,
								addedNumber,
								source,
								0,
								Contact.accountFor(index),
								null);
							// For index 3, an address without '@' gets a fixed domain suffix
							// appended before it is sent.
							if (index == 3) {
								int atPos = contact.address.indexOf('@');
								if (atPos == -1) {
									contact.address = contact.address + "@gmail.com";
								}
							}
							// Field 441 supplies the second argument of the add request.
							network.addContact(contact, sender.getFieldText(441));
							return;
						}
						// On a failed check the error text is shown and no contact is created.
						sendTextQuiet(displayName, null);
						return;
					}

					case 36: {
						// Works on a copy of the channel's last payload so the original chat entry
						// is untouched; the old recipient becomes the sender and the contact
						// picked in the menu becomes the new recipient.
						ContactData data_upload = ((ContactData) channel.getLastCommand().payload).copy();
						data_upload.sender = data_upload.recipient;
						data_upload.recipient = (Contact) ((MenuScreen) sender).getSelectedItem().value;
						collectRecipients(data_upload);
						Network.forward(data_upload, data_upload.recipient);
						pushScreen(sender.parent);
						return;
					}

					case 46: {
						Contact target;
						// System contact 8192 must exist; without it message 1026 is shown on the
						// channel and nothing is uploaded.
						if ((target = Contact.getSystemContact(8192)) == null) {
							sendByCodeQuiet(1026, channel);
						}
						else {
							// sender.data holds the list index passed to Callback.collect and
							// Callback.merge, which together build the content to upload.
							int listIndex = ((Integer) sender.data).intValue();
							Vector broadcastScreens = Callback.collect(listIndex, currentChat);
							ContactData data_mx = new ContactData(Callback.merge(broadcastScreens, listIndex, ""));
							data_mx.recipient = target;
							data_mx.sender = currentChat;
							data_mx.fileName = sender.getFieldText(413);
							// An invalid file name from field 413 shows message 1136 and returns
							// without clearing sender.data.
							if (MXit.isInvalidFileName(data_mx.fileName)) {
								sendByCode(1136, sender, false);
								return;
							}
							// An empty name is replaced by the chat name plus a time stamp and the
							// letters mxm.
							if ("".equals(data_mx.fileName)) {
								data_mx.fileName = currentChat.name + MXit.timeStamp() + "mxm";
							}
							// The file counter is bumped and saved before the upload starts,
							// whether or not the upload succeeds.
							MXit.fileCounter++;
							MXit.saveSettings();
							// Any name that does not already end in ".mxm" gets that suffix
							// appended.
							if (!data_mx.fileName.endsWith(".mxm")) {
								data_mx.fileName = data_mx.fileName + ".mxm";
							}
							data_mx.description = sender.getFieldText(324);
							// Only a successful upload switches to the channel; on failure the
							// form stays visible.
							if (Network.upload(data_mx)) {
								pushScreen(channel);
							}
						}
						// Reached both after the upload attempt and when the system contact is
						// missing, so the form data is dropped on either path.
						sender.data = null;
						return;
					}

					case 53: {
						boolean membersChanged = false;
						Contact addedContact = (Contact) sender.data;
						// The group id is taken from the form before branching, so both group and
						// contact edits store it.
						addedContact.groupId = getStatusCode(sender);

						// For a group, a valid new name from field 232 is applied to every member,
						// and the create request goes out only when the member list is non-empty.
						if (addedContact.isGroup()) {
							Contact.refreshGroup(addedContact);
							String groupName = sender.getFieldText(232);
							if (validateName(groupName)) {
								Vector groupMembers = Contact.membersOf(currentChat.group);
								setGroupName(currentChat, groupMembers, groupName);
								if (!groupMembers.isEmpty()) {
									network.createGroup(currentChat, groupName, groupMembers);
								}
								markPending(4);
							}
						}
						else if (!addedContact.isLocked()) {
							// For an unlocked contact the trimmed name field is read, and
							// ensureGroup runs on it before the group text is chosen.
							String source53 = ((MenuScreen) sender).getValue(Contact.fieldIdFor(0, 9)).trim();
							Contact.ensureGroup(source53);
							// Fixed-group types keep their current group; others take the group
							// text from the form.
							String cachedStatusText = Contact.isFixedGroup(addedContact.type) ?
								addedContact.group : getStatusText(sender);
							// membersChanged records whether the name or group really changed, so
							// an unchanged form sends no update.
							if (!addedContact.name.equals(source53)) {
								membersChanged = true;
								addedContact.name = source53;
							}
							if (!addedContact.group.equals(cachedStatusText)) {
								membersChanged = true;
								addedContact.group = cachedStatusText;
							}

							if (addedContact.hasChannel()) {
								addedContact.getChannel().title = source53;
							}

							// A contact in state -2 is sent an invite instead of an update, and
							// stale records are removed afterwards.
							if (addedContact.state == -2) {
								network.invite(addedContact);
								removeStaleRecords();
							}
							else if (membersChanged) {
								markPending(4);
								network.updateContact(addedContact);
							}
						}

						// Runs even for locked contacts, so the form always closes and settings
						// are always saved.
						pushScreen(mainForm);
						MXit.saveSettings();
						return;
					}

					case 56:
						showNotice(sender, MXit.getString(1047), new Command(343, 4, 3, (short) 118));
						return;

					case 61:
					case 62: {
						String alertText = composeMessage(currentChat, command);
						if (command.code == 61) {
							// Code 61 shows an alert whose id is the contact's network id with bit
							// 0x10 set; code 62 shows a prompt driven by the Callback in the
							// payload.
							showAlert(0x10 | currentChat.networkId, alertText);
							return;
						}
						showPrompt((Callback) command.payload, alertText);
						return;
					}

					case 63:
						try {
							// Any exception while filling or showing the pending item clears the
							// contact's pending state and shows message 1120 instead.
							ContactData pending = (ContactData) command.payload;
							pending.setContent(composeMessage(currentChat, command));
							pending.show(sender);
							return;
						}
						catch (Exception exception63) {
							currentChat.clearPending();
							sendByCode(1120, sender, false);
							return;
						}

					case 71:
						pollLock();
						return;

					case 74:
						sendStatusUpdate((Contact) null, senderForm);
						return;

					case 95:
						ChoiceHelper.handle(command);
						return;

					case 96:
						// Field 629 holds the profile note; it is saved before going back.
						MXit.profileNote = sender.getFieldText(629);
						MXit.saveSettings();
						pushScreen(sender.parent);
						return;

					case 100:
						// Field 80 holds the status message; applyPreferences runs before the save
						// so the saved settings include the new state.
						MXit.setStatusMessage(sender.getFieldText(80));
						applyPreferences();
						MXit.saveSettings();
						pushScreen(sender.parent);
						return;

					case 106: {
						MenuScreen proxyForm = (MenuScreen) sender;
						// Field 160 is the proxy host, 361 the port, and check box 161 decides
						// direct use.
						MXit.proxyHost = proxyForm.getValue(160);
						MXit.proxyPort = proxyForm.getValue(361);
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
						if (MXit.touchMode && senderForm.parent instanceof ContactScreen) {
							((ContactScreen) senderForm.parent).setInputText(senderForm.getEnteredText());
						}
						else {
							((ListEntry) senderForm.data).setText(senderForm.getEnteredText());
						}
						pushScreen(senderForm.parent);
						return;

					case 124: {
						// Form item 5 is a DateField whose date is formatted with style 1 into the
						// list entry.
						DateField field = (DateField) senderForm.getFormItem(5);
						((ListEntry) senderForm.data).setText(MXit.formatDate(field.getDate(), 1, false));
						pushScreen(senderForm.parent);
						return;
					}

					case 125: {
						// Form item 1 is a Gauge whose value is merged into the entry's text by
						// formatLevel.
						ListEntry entry = (ListEntry) senderForm.data;
						Gauge gauge = (Gauge) senderForm.getFormItem(1);
						entry.setText(MXit.formatLevel(entry.getText(), gauge.getValue()));
						pushScreen(senderForm.parent);
						// The payload holds a follow-up command that runs on this form after going
						// back, unless its action equals that of Command.NONE.
						Command next = (Command) command.payload;
						if (next.action != Command.NONE.action) {
							senderForm.handleCommand(next);
						}
						return;
					}

					default:
						return;
					}

				case 5:
					pushScreen(senderForm.parent);
					return;

				case 7:
					pushScreen((MenuScreen) command.payload);
					return;

				case 9:
					openDetails(senderForm);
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
					// Blocked contacts get prompt 61 instead of the alert.
					if (currentChat.isBlocked()) {
						openPrompt(senderForm, 61, null);
						return;
					}
					showAlert(currentChat.networkId, currentChat.networkData);
					return;

				case 12:
				case 189:
				case 190:
				case 217: {
					// Set by branches that change saved settings, so saveSettings runs once after
					// the inner switch.
					boolean save = false;
					MenuScreen form = (MenuScreen) sender;
					// The form id picks which settings form this entry change belongs to.
					switch (senderForm.formId) {
					case 5: {
						int formType;
						// Login forms with data 2 or 4 do nothing here.
						if ((formType = ((Integer) form.data).intValue()) != 2 && formType != 4) {
							if (action == 12) {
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
								else if (form.isSelected(285) && form.isSelected(285)) {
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
									if (MXit.getSavedUser().equals("") || loginPassword.equals("")) {
										loginPassword = form.getFieldText(243);
									}
									if (!form.isSelected(285)) {
										MXit.setSavedPassword("");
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
									loginUser = form.getFieldText(638);
									// The code field 57 is read only when there is no saved
									// password.
									if (MXit.getSavedPassword().equals("")) {
										loginCode = form.getField(form.indexOf(57)).getText();
									}
								}
							}
							else {
								// Actions 189, 190 and 217 pick an account from a list: the
								// password is cleared and the user and account index come from the
								// entry's Contact.
								loginPassword = "";
								ListEntry entry = command.entry;
								if (entry.value != null && entry.value instanceof Contact) {
									loginUser = ((Contact) entry.value).name;
									MXit.accountIndex = entry.index;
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
						String choice = sender.getFieldText(97);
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
						if (entry.isToggleable()) {
							entry.setFlag(!entry.isFlagged(), 16);
							MXit.saveSettings();
							((Contact) entry.value).muted = entry.isFlagged();
							markPending(entry.isFlagged() ? 4 : 8);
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
						boolean enabled = ((MenuScreen) history.lastElement()).isSelected(636);
						if (enabled != MXit.alertsEnabled) {
							MXit.alertsEnabled = enabled;
							MXit.saveSettings();
							if (MXit.alertsEnabled) {
								MXit.enableAlerts(true);
								break;
							}
							StringBuffer buffer = new StringBuffer();
							appendSettings(buffer, "", 14);
							network.sendRaw(buffer.toString(), null);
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
							MXit.historyEnabled = checked;
							updateHistory();
							break;
						case 131:
							MXit.statusBarEnabled = checked;
							applyOption();
							break;
						case 151:
						case 152:
						case 153:
							// Ids 151 to 153 map to list modes 0 to 2, so 152 gives mode 1.
							MXit.listMode = id - 151;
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
						MenuScreen topForm = getTopForm();
						// Entry 303 resets data, 44 sets auto-login, and only 43 (keep alive) goes
						// through the shared save.
						if (command.entry.id == 303) {
							MXit.resetData();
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
						// Check box 224 on the last form in history sets showOffline, and the list
						// is redrawn only when it changed.
						boolean showOffline = ((MenuScreen) history.lastElement()).isSelected(224);
						if (showOffline != MXit.showOffline) {
							MXit.showOffline = showOffline;
							MXit.saveSettings();
							markPending(4);
						}
						break;
					}

					case 43: {
						// Each option is compared with the stored value and only a change triggers
						// its side effect and a save: 364 theme, 900 connection type with a
						// network reconfigure, 133 compact mode, 370 text size.
						int theme = form.getSetting(364).index;
						if (theme != MXit.themeIndex) {
							MXit.themeIndex = theme;
							applyScheme(theme);
							save = true;
						}
						int connectionType = form.getSetting(900).index;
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
						int textSize = form.getSetting(370).index;
						if (textSize != MXit.textSize) {
							MXit.textSize = textSize;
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
									form.getChoice(285).setChecked(true);
									MXit.setSavedPassword(MXit.getPassword());
								}
							}
							else if (entry.getText().equals(MXit.getString(285))) {
								accountsChanged = true;
								if (!(MXit.rememberUser = form.isSelected(285))) {
									MXit.setSavedPassword("");
									if (MXit.rememberPassword) {
										MXit.rememberPassword = false;
										form.getChoice(284).setChecked(false);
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
						int mode = form.getOption(387).index;
						if (MXit.loginMode != mode) {
							accountsChanged = true;
							MXit.loginMode = mode;
							MXit.loginModeChanged = true;
							// Slot 4 of the current account's five slots holds the login mode.
							MXit.accounts.removeElementAt(MXit.accountIndex * 5 + 4);
							MXit.accounts.insertElementAt(new Integer(mode), MXit.accountIndex * 5 + 4);
						}
						if (!MXit.loggedIn) {
							MXit.connect();
						}
						// Profile and accounts are saved only when a remember flag or the login
						// mode changed.
						if (accountsChanged) {
							MXit.saveProfile();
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
						String host = form.getValue(160);
						String port = form.getValue(361);
						// With both host and port empty, direct-connection box 161 is forced off.
						if (host.equals("") && port.equals("") && form.isSelected(161)) {
							form.getChoice(161).setChecked(false);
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
						MenuScreen alertForm = (MenuScreen) senderForm;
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
							pushScreen(senderForm);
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
					if (currentChat.state == -2) {
						if (flag2) {
							flag2 = false;
						}
						enqueue(currentChat);
						return;
					}
					if (!currentChat.isGroup()) {
						currentChat.getChannel().refresh();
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
					return;

				case 19:
					// The waiting screen with text 120 is shown before the profile request goes
					// out.
					showWaiting(120, mainForm);
					network.refreshProfile();
					return;

				case 22: {
					MenuScreen avatarForm = (MenuScreen) sender;
					ListEntry selectedItem = avatarForm.getSelectedItem();
					// The selected entry's index names the account type to remove; its contacts go
					// first, and the list is redrawn only if that changed something.
					int index2 = selectedItem.index;
					Contact.removeAccount(Contact.accountFor(index2));
					if (Contact.hasChanges()) markPending(4);

					MXit.setRegistered(index2, false);
					MXit.setAccountName(index2, "");
					MXit.setAccountPassword(index2, "");
					MenuScreen.openForm(162);
					// Unregister runs after the local name and password are cleared and form 162
					// is opened.
					network.unregister(MXit.getAccountUser(index2), Contact.accountFor(index2), index2);
					return;
				}

				case 24: {
					// The first contact in eventQueue is removed locally and the list shown before
					// the remove request goes to the network; action 193 does the same with a
					// block request.
					Contact evtContact = (Contact) eventQueue.firstElement();
					removeStaleRecords();
					Contact.remove(Contact.find(evtContact.address));
					pushScreen(mainForm);
					network.removeContact(evtContact);
					return;
				}

				// Selecting row 0 clears the group; any other row sets the group to that row's
				// label.
				case 25:
					currentChat.group = ((MenuScreen) sender).getSelectedIndex() == 0 ? ""
						: ((MenuScreen) sender).getSelectedItem().label;
					pushScreen(mainForm);
					network.updateContact(currentChat);
					return;

				case 26:
					// Credentials are cleared and rememberLevel reset to 2; logout and
					// resetSession run only when more than one account is stored.
					loginUser = "";
					MXit.setUserName("");
					loginPassword = "";
					MXit.setPassword("");
					rememberLevel = 2;
					if (loginForm != null) {
						loginForm.close();
					}
					if (MXit.hasMultipleAccounts()) {
						MXit.logout();
						resetSession();
					}
					buildScreen(0, true);
					return;

				case 27:
					// The form's data is the QueuedEvent to send before going back.
					network.send((QueuedEvent) senderForm.data);
					pushScreen(senderForm.parent);
					return;

				// These actions only need a form; they break out so MenuScreen.showForm runs with
				// the action and command.
				case 28:
				case 46:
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
							Network.sendMessage(currentChat, text, 1, currentChat.networkData, currentChat.networkId);
							return;
						}
						if (command.payload instanceof QueuedEvent) {
							handleQueued(command);
						}
						else if (command.payload instanceof ExtensionApp) {
							// An ExtensionApp's activate result decides whether the form closes.
							close = ((ExtensionApp) command.payload).activate();
						}
					}
					if (close) {
						pushScreen(senderForm);
						return;
					}
					return;
				}

				case 40:
				case 73:
				case 88: {
					// Text is inserted at the cursor, or at the end when the cursor is 0 or less;
					// a cursor of 0 in "hi" inserts at position 2.
					int getSize = currentScreen.getCursor();
					if (getSize <= 0) {
						getSize = currentScreen.getTextLength();
					}
					if (action == 88) {
						Cache emoticon = (Cache) command.entry.value;
						currentScreen.insertText(emoticon.code, getSize);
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
						currentScreen.insertText(":@" + command.entry.index, getSize);
					}
					pushScreen(currentScreen);
					return;
				}

				case 44: {
					Contact target;
					// Forwarding needs system contact 8192; without it message 1026 is shown.
					if ((target = Contact.getSystemContact(8192)) == null) {
						sendByCodeQuiet(1026, senderForm);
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
						pushScreen(currentChat.getChannel());
					}
					data.sender = data.recipient;
					data.recipient = target;
					// An id of -1 takes the upload path; any other id is forwarded to the system
					// contact after collectRecipients.
					if (data.id == -1L) {
						if (Network.upload(data)) {
							pushScreen(channel);
							return;
						}
						return;
					}
					collectRecipients(data);
					Network.forward(data, target);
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
						ContactData cd = (ContactData) command.payload;
						boolean success = false;
						// Action 179 with backup enabled sends a chunk from offset 0 and leaves
						// success false, so no screen change follows.
						if (action == 179 && MXit.backupEnabled) {
							network.sendChunk(cd, 0L);
						}
						else {
							success = Network.upload(cd);
						}
						if (success) pushScreen(mainForm);
						return;
					}
					// Without a ContactData payload, action 179 returns to the parent before the
					// dispatcher handles the command.
					if (action == 179) pushScreen(senderForm.parent);
					ActionDispatcher.handle(command);
					return;

				case 50:
					command.source = getVisibleScreen();
					ActionDispatcher.open(command, true);
					return;

				case 51: {
					ContactData d3 = (ContactData) command.payload;
					String file2 = command.source.getFieldText(413);
					// Field 413 overrides the file name only when it is non-empty.
					if (file2 != null && file2.length() > 0) d3.fileName = file2;
					d3.description = senderForm.getFieldText(324);
					d3.recipient = currentChat;
					command.source = getVisibleScreen();
					if (Network.upload(d3)) {
						// After upload a group chat returns to the main form and other chats to
						// their channel.
						Screen2 sc = currentChat.isGroup() ? (Screen2) mainForm : channel;
						pushScreen(sc);
					}
					return;
				}

				case 52:
					// Unlike action 26, logout and resetSession always run here, and screen type 1
					// is built instead of 0.
					MXit.logout();
					resetSession();
					loginUser = "";
					loginPassword = "";
					rememberLevel = 2;
					if (loginForm != null) {
						loginForm.close();
					}
					buildScreen(1, true);
					return;

				case 53: {
					// The confirmation carries the payload and names the first queued contact;
					// confirming arrives as action 193, which blocks that contact.
					Command confirm = new Command(343, 4, 3, (short) 193);
					confirm.payload = command.payload;
					showNotice(sender, formatText(1007, ((Contact) eventQueue.firstElement()).name), confirm);
					return;
				}

				case 54:
					// Restricted accounts get message 1036; if opt-in is required form 154 is
					// shown first.
					if (MXit.account.restricted) {
						sendByCodeQuiet(1036, senderForm);
						return;
					}
					if (MXit.optInRequired) {
						MenuScreen.showForm(154, command);
						return;
					}
					ChoiceHelper.open(senderForm, false);
					return;

				case 57: {
					// Builds one display line with style 110 for the file, then sends its file
					// info with index 0.
					ContactData pendingFile = (ContactData) command.payload;
					pendingFile.lines = new char[][] { pendingFile.recipient.getChannel().buildLine(
						110, pendingFile.fileName, 0, pendingFile.getContent(), -1) };
					Network.sendFileInfo(pendingFile.id, 0, pendingFile.text, null, pendingFile.recipient);
					return;
				}

				case 58:
					pushScreen(contactForm);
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
					MenuScreen listForm = (MenuScreen) senderForm;
					ListEntry entry = listForm.getSelectedItem();
					entry.setChecked(!entry.isChecked());
					pushScreen(listForm);
					return;
				}

				case 66: {
					// The args hold (label, id) pairs followed by one final value passed to the
					// MenuScreen constructor; i steps twice per pass, so args {a, b, c, d, f} add
					// options (a, b) and (c, d) and f picks the form.
					if (MXit.subMenus) {
						int last = command.args.length - 1;
						// With sub menus, a new sub-options form is built under formatForm;
						// otherwise formatForm itself is rebuilt under mainForm.
						subOptionsForm = new MenuScreen(formatForm, 9, 10, command.args[last]);
						subOptionsForm.setBackCommand(Command.BACK);
						subOptionsForm.addCommand(Command.OK);
						if (subOptionsForm.formId == 22) {
							subOptionsForm.findItem(636).setChecked(MXit.alertsEnabled);
						}
						for (int i = 0; i < last; i++) {
							subOptionsForm.addOption(command.args[i++], (short) command.args[i]);
						}
						// Form 29 drops item 223 unless the protocol version is 1, and item 224
						// shows the current showOffline value.
						if (subOptionsForm.formId == 29) {
							if (network.protocolVersion != 1) {
								subOptionsForm.removeItem(223);
							}
							subOptionsForm.findItem(224).setChecked(MXit.showOffline);
						}
						pushScreen(subOptionsForm);
						return;
					}
					int last = command.args.length - 1;
					formatForm = new MenuScreen(mainForm, 9, 1, command.args[last]);
					for (int i = 0; i < last; i++) {
						formatForm.addOption(command.args[i++], (short) command.args[i]);
					}
					if (formatForm.formId == 29) {
						if (network.protocolVersion != 1) {
							formatForm.removeItem(223);
						}
						formatForm.findItem(224).setChecked(MXit.showOffline);
					}
					pushScreen(formatForm);
					return;
				}

				case 67: {
					// Clears the callback's data and re-renders it before rebuilding the file line
					// and resending its info, here with the content rather than the text field.
					ContactData cd67 = (ContactData) command.payload;
					if (cd67 != null) {
						Callback cb67 = Callback.find(cd67);
						if (cb67 != null) {
							cb67.data = null;
							Callback.render(cb67, false, false, false);
						}
						cd67.lines = new char[][] { cd67.recipient.getChannel().buildLine(
							110, cd67.fileName, 0, cd67.getContent(), -1) };
						Network.sendFileInfo(cd67.id, 0, cd67.getContent(), null, cd67.recipient);
						return;
					}
					return;
				}

				case 68: {
					Command okCancel68 = new Command(343, 4, 3, (short) 122);
					okCancel68.payload = command.payload;
					showNotice(sender, MXit.getString(1017), okCancel68);
					return;
				}

				case 69: {
					ContactData data = (ContactData) command.payload;
					// A null payload shows message 1111; otherwise the data describes itself
					// against its recipient's channel.
					showMessage(data == null ? MXit.getString(1111) : data.describe(data.recipient.getChannel()), senderForm, false);
					return;
				}

				case 72:
					openPrompt(senderForm, 62, command.payload);
					return;

				case 75:
					MXit.launch(new int[] { ((MenuScreen) command.source).getSelectedItem().index, -1, 0 });
					return;

				case 81:
				case 124:
					// loginForm's data is the form type; buildScreen runs only if canOpen allows
					// that type.
					if (canOpen(((Integer) loginForm.data).intValue())) {
						buildScreen(((Integer) loginForm.data).intValue(), true);
						return;
					}
					return;

				case 82:
					// The picker form is attached to the current form before it is shown.
					pickerForm.attachTo(senderForm);
					pushScreen(pickerForm);
					return;

				case 83:
					executeCommand(command);
					return;

				case 85: {
					MenuScreen listForm85 = (MenuScreen) senderForm;
					// With exactly two items a message built from the selected label and string
					// 1048 is sent; otherwise confirmation 121 follows, which clears all cached
					// pages and wallpapers.
					if (listForm85.countItems() == 2) {
						sendTextQuiet(listForm85.getSelectedItem().label + MXit.getString(1048), senderForm);
						return;
					}
					showChatDialog(listForm85, MXit.getString(1016), false, false, listForm85,
						new Command(343, 4, 3, (short) 121), 3);
					return;
				}

				case 86: {
					MenuScreen listForm86 = (MenuScreen) senderForm;
					String groupName = listForm86.getSelectedItem().label;
					// One member sends the message right away, more than one asks for confirmation
					// with action 118, and zero members does nothing.
					if (listForm86.memberCount == 1) {
						sendTextQuiet(groupName + MXit.getString(1048), senderForm);
						return;
					}
					if (listForm86.memberCount > 1) {
						Command okCancel86 = new Command(343, 4, 3, (short) 118);
						showChatDialog(listForm86, groupName + MXit.getString(1047), false, false, listForm86, okCancel86, 3);
						return;
					}
					return;
				}

				case 93:
					// ".list" is shown locally with type 1 and sent with type 2.
					channel.addMessage(currentChat, ".list", 1);
					channel.refresh();
					Network.sendMessage(currentChat, ".list", 2, null, 0);
					return;

				case 94:
				case 104: {
					Command okCancel94 = new Command(343, 4, 3, (short) 123);
					// The confirmation text depends on the chat kind: rooms use string 611 with
					// the member count, groups 1008 with the group name, and others 1006;
					// confirming arrives as action 123.
					if (currentChat.isRoom()) {
						showNotice(
							getVisibleScreen(),
							formatText(611, currentChat.name) + " " +
								(currentChat.memberCount() == 0 ? " " :
									" (" + currentChat.memberCount() + MXit.getString(234)),
							okCancel94);
						return;
					}
					if (currentChat.isGroup()) {
						showNotice(
							getCurrentForm(),
							formatText(1008, currentChat.group),
							okCancel94);
						return;
					}
					showNotice(mainForm, formatText(1006, currentChat.name) +
						(currentChat.memberCount() == 0 ? " " :
							" (" + currentChat.memberCount() + MXit.getString(234)), okCancel94);
					return;
				}

				case 95:
					sendStatusUpdate(currentChat, senderForm);
					return;

				case 96:
				case 101: {
					// The entry's value is the ContactScreen that receives the label at its
					// cursor.
					ContactScreen cs2 = (ContactScreen) command.entry.value;
					cs2.insertText(command.entry.label, cs2.getCursor());
					pushScreen(sender.parent);
					return;
				}

				case 99:
					showNotice(sender, MXit.getString(1053), new Command(343, 4, 3, (short) 120));
					return;

				case 100:
					// Restricted accounts get message 1051; an opt-in not yet accepted shows form
					// 155 first.
					if (MXit.account.restricted) {
						sendByCodeQuiet(1051, senderForm);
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
					pushScreen(senderForm.parent);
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
					Vector events = (Vector) senderForm.data;
					for (int i = 0; i < events.size(); i++) {
						QueuedEvent event = (QueuedEvent) events.elementAt(i);
						if (event.type == 27) {
							collectRecipients((ContactData) event.payload);
						}
						network.send(event);
					}
				}
				// falls through: the sent events are cleared as well
				case 116:
					clearEvents();
					pushScreen(mainForm);
					return;

				case 117:
					pushScreen(senderForm.parent);
					// Connect runs first, then the reconnecting flag is set before reconnect is
					// called.
					MXit.connect();
					Network.reconnecting = true;
					network.reconnect();
					return;

				case 118: {
					MenuScreen currentForm = (MenuScreen) senderForm.parent;
					ListEntry entry = currentForm.getSelectedItem();
					// A CachePage entry is released, deleted, removed from the page list and the
					// list saved.
					if (entry.value instanceof CachePage) {
						CachePage cc = (CachePage) entry.value;
						CachePage.release(cc);
						cc.delete();
						CachePage.pages.removeElement(CachePage.find(cc.name));
						CachePage.save();
					}
					else {
						int index = entry.index;
						int selected = currentForm.getOption(347).index;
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
							showPanel(currentForm);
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
						Vector members = Contact.membersOf(currentChat.name);
						for (int i = 0; i < members.size(); i++) {
							Contact member = (Contact) members.elementAt(i);
							if (member.hasChannel()) member.getChannel().clearHistory();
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
						showPanel((MenuScreen) senderForm);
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
							callback.data = null;
							channel.addNotice(data.fileName + MXit.getString(334),
								Callback.render(callback, true, false, false));
						}
						Network.sendFileStatus(data.id, 7, "", data.recipient);
					}
					pushScreen(channel);
					return;
				}

				case 123: {
					// Item count and selection are read before the removal so the selection can be
					// fixed afterwards.
					int stringSizeRC = mainForm.itemCount;
					int getCountRC = mainForm.getSelectedIndex();
					// History is recorded before the chat is removed or closed.
					if (MXit.historyEnabled && currentChat.hasChannel()) {
						historyPanel.record(currentChat.getChannel());
					}

					// A group with members sends a leave request; an empty group is just closed.
					if (currentChat.isGroup()) {
						Vector members = Contact.membersOf(currentChat.group);
						if (members.size() > 0) {
							network.leaveGroup(currentChat, false, members);
						}
						else {
							closeChat(currentChat);
						}
					}
					else {
						// Other contacts are deleted remotely, their channel closed, and the local
						// entry removed; a room also loses its entry in pendingMessages.
						network.deleteContact(currentChat);
						if (currentChat.hasChannel()) {
							currentChat.getChannel().close();
						}
						Contact.remove(currentChat);
						if (currentChat.isRoom()) {
							int count = pendingMessages.size();
							for (int i = 0; i < count; i++) {
								Contact con = (Contact) pendingMessages.elementAt(i);
								if (currentChat.address.equals(con.address)) {
									pendingMessages.removeElementAt(i);
									break;
								}
							}
						}
					}

					// If the last row was removed, the selection moves up one; with 5 rows and row
					// 4 selected it becomes 3, while row 2 stays 2 and so lands on the next
					// contact.
					mainForm.setSelectedIndex((getCountRC + 1) == stringSizeRC ? getCountRC - 1
								: getCountRC);
					currentChat = getSelectedItem();
					refreshMenuState();
					markPending(4);
					refreshView();
					pushScreen(mainForm);
					return;
				}

				case 129:
					ChoiceHelper.apply((ChoiceGroup) sender.getFormItem(3));
					ChoiceHelper.open(senderForm.parent, true);
					return;

				case 137:
					// Setting type to 1 makes processEvent ignore commands until it is set to 3
					// again.
					plasmaState = 1;
					type = 1;
					return;

				case 159:
					// The first queued contact becomes the payload before showForm runs below.
					command.payload = eventQueue.firstElement();
					break;

				case 160:
					// The country list loads only once: the second record's bytes are split on ';'
					// and field 4 is split on ','.
					if (countryEntries == null) {
						showWaiting(77, senderForm);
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
					int index = ((MenuScreen) sender).getSelectedItem().index;
					// Sends "5" or "4" to the gateway of the chosen index and stores option 10 as
					// 1 or 0 to match.
					Network.sendMessage(Contact.gatewayFor(index), action == 165 ? "5" : "4", 2, null, 0);
					Contact.setOption(index, 10, action == 165 ? 1 : 0);
					MenuScreen.refresh();
					return;
				}

				case 175:
				case 176:
				case 177: {
					// Actions 175 to 177 give level 0 to 2, read from option 620 to 622.
					int level = command.action - 175;
					ListEntry entry = ((MenuScreen) sender).getOption(level + 620);
					if (entry != null && entry.label != null && !entry.label.equals("")) {
						String code = entry.label;
						// Code 97 picks countries, 98 languages and anything else regions; each
						// entry is "name|code" and matches by the text after '|', so "Name|XY"
						// matches code "XY".
						String[] entries = command.code == 97 ? countryEntries : command.code == 98 ? languageEntries : regionEntries;
						for (int i = 0; i < entries.length; i++) {
							if (MXit.sameText(entries[i].substring(entries[i].indexOf('|') + 1), code)) {
								Screen2 screen = senderForm;
								// Walks up the parents to the first screen whose data is an
								// Integer, which names the screen type to rebuild.
								while (true) {
									if (screen.data instanceof Integer) {
										int formType = ((Integer) screen.data).intValue();
										if (command.code == 97) {
											// A changed country reloads its record and takes code,
											// name, languages, label, language, dial prefix,
											// number format, regions and region from fields 6 to
											// 14.
											if (!MXit.sameText(countryCode, code)) {
												countryCode = code;
												languageCode = "";
												countryName = entries[i].substring(0, entries[i].indexOf('|'));
												showWaiting(77, senderForm);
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
													MXit.setUserName("");
												}
												catch (Exception e) {
													sendByCode(1137, welcomeChannel, false);
													return;
												}
											}
											if (hasLanguages) {
												MenuScreen.openForm(148);
												return;
											}
										}
										else if (command.code == 98) {
											// A changed language reloads only the region fields;
											// with regions present form 149 opens.
											if (!MXit.sameText(languageCode, code)) {
												languageCode = code;
												showWaiting(77, command.source);
												Object[] records = readRecords(false, false, false, false, true);
												try {
													String[] fields = MXit.split(new String((byte[]) records[1]), ';');
													regionEntries = MXit.split(fields[13], '|');
													regionCode = fields[14];
													hasRegions = !regionEntries[0].equals("");
												}
												catch (Exception e) {
													sendByCode(1137, welcomeChannel, false);
													return;
												}
											}
											if (hasRegions) {
												MenuScreen.openForm(149);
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
					sendByCode(1062, senderForm, false);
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
					instance.pushScreen(sender);
					return;

				case 183: {
					Contact help = Contact.getSystemContact(4096);
					// ".help" is sent only if the help contact already has a channel; its channel
					// is shown either way.
					if (help.hasChannel()) {
						Network.sendCommand(help, ".help", 2);
					}
					pushScreen(help.getChannel());
					return;
				}

				case 184: {
					// Lists the keypad shortcuts.
					String prefix = MenuScreen.getKeyPrefix();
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
					showChatDialog((Screen2) mainForm, text, false, false, (Screen2) mainForm, (Command) null, 2);
					return;
				}

				case 187:
					MenuScreen.showForm(action, command);
					// The form is shown before presence is sent for the current chat.
					network.sendPresence(currentChat);
					return;

				case 191:
					ActionDispatcher.dispatch(command, 6);
					return;

				// Confirms the backup choice from form 23: the parent's selected entry is checked,
				// backup enabled, presence sent and the profile saved.
				case 192:
					((MenuScreen) command.source.parent).getSelectedItem().setChecked(true);
					MXit.backupEnabled = true;
					network.sendPresence(MXit.account);
					updateStatus();
					MXit.saveProfile();
					pushScreen(command.source.parent);
					return;

				case 193: {
					Contact evtContact = (Contact) eventQueue.firstElement();
					removeStaleRecords();
					Contact.remove(Contact.find(evtContact.address));
					pushScreen(mainForm);
					network.blockContact(evtContact);
					return;
				}

				case 195: {
					// The payload names the extension; only an ExtensionApp is launched, and the
					// form is shown either way.
					Extension extension = Extension.get((String) command.payload);
					if (extension instanceof ExtensionApp) {
						((ExtensionApp) extension).launch();
					}
					pushScreen(senderForm);
					return;
				}

				case 196:
					if (command.payload instanceof ExtensionApp) {
						((ExtensionApp) command.payload).finish();
					}
					pushScreen(senderForm);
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
						showChoiceDialog(mainForm, MXit.getString(635), false, false, null, commands, 6);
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
					Screen2 volumeScreen = (Screen2) ((ListEntry) command.payload).owner;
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
					Screen2 levelScreen = (Screen2) ((ListEntry) command.payload).owner;
					Gauge gauge = (Gauge) levelScreen.getFormItem(1);
					// The gauge value picks the menu that MenuScreen.build shows under the parent.
					pushScreen(MenuScreen.build(senderForm.parent, gauge.getValue()));
					return;
				}

				case 216:
					// Row 0 means no user; login options are cleared so buildScreen(0) rebuilds
					// them.
					loginUser = ((MenuScreen) sender).getSelectedIndex() == 0 ? "" : ((MenuScreen) sender).getSelectedItem().label;
					loginOptions = null;
					buildScreen(0, true);
					return;

				case 218: {
					int pendingId = ((Integer) command.payload).intValue();
					Vector contacts = Contact.all;
					// Locks the contact list while every contact whose pendingId matches is
					// cleared, given a notice line and marked unread.
					synchronized (Contact.all) {
						int size = contacts.size();
						for (int i = 0; i < size; i++) {
							Contact contact = (Contact) contacts.elementAt(i);
							if (contact.pendingId == pendingId) {
								contact.pendingId = 0;
								contact.getChannel().addMessage(contact,
									MenuScreen.getKeyPrefix() + MXit.getString(1150) + "\n$"
										+ MXit.getString(61) + "$", 0);
								contact.notified = true;
								contact.getChannel().markUnread(0);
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
					confirm.source = senderForm;
					showChatDialog(sender, formatText(1080, account.name), false, false, senderForm, confirm, 3);
					return;
				}

				case 222:
					// A Contact payload is reported and removed before logout.
					if (command.payload != null && command.payload instanceof Contact) {
						Contact account = (Contact) command.payload;
						showInfo(MXit.getString(165) + " " + account.name, sender);
						MXit.removeAccount(account.address);
					}
					MXit.logout();
					resetSession();
					loginUser = "";
					loginPassword = "";
					// With other accounts left, the account picker (type 6) is built; otherwise
					// the welcome channel is reset with only Exit and Login commands.
					if (MXit.hasMultipleAccounts()) {
						buildScreen(6, true);
						return;
					}
					welcomeChannel.parent = null;
					welcomeChannel.clear();
					welcomeChannel.addCommand(Command.EXIT);
					welcomeChannel.addCommand(Command.LOGIN);
					welcomeChannel.setActive(true);
					pushScreen(welcomeChannel);
					return;

				case 224: {
					Vector kicked = new Vector();
					// Checked entries of type 3 after item 644 name the contacts to kick.
					int start = ((MenuScreen) senderForm).indexOf(644);
					start++;
					int size = ((MenuScreen) senderForm).items.size();
					for (int i = start; i < size; i++) {
						ListEntry entry = ((MenuScreen) senderForm).getItem(i);
						if (entry.getType() == 3 && entry.isChecked()) {
							kicked.addElement(Contact.lookup(entry.getText()));
						}
					}
					Contact room = null;
					String[] members = null;
					// Finds the current room in pendingMessages, splits its members and removes it
					// so a rewritten copy can be appended.
					for (int i = 0; i < pendingMessages.size(); i++) {
						if ((room = (Contact) pendingMessages.elementAt(i)).address.equals(currentChat.address)) {
							members = MXit.split(room.members, ',');
							pendingMessages.removeElementAt(i);
							break;
						}
						room = null;
					}
					for (int i = 0; i < kicked.size(); i++) {
						if (kicked.elementAt(i) != null) {
							// Each kick is shown and sent as ".kick" plus the nick, and the
							// matching member address is set to null.
							channel.addMessage(currentChat,
								".kick " + ((Contact) kicked.elementAt(i)).nick, 1);
							Network.sendMessage(currentChat, ".kick " + ((Contact) kicked.elementAt(i)).nick, 2, null, 0);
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
					pendingMessages.addElement(room);
					channel.refresh();
					return;
				}

				case 225:
					pushScreen(buildHelpScreen());
					return;

				default:
					// Any action without a case here is handled by the visible screen.
					sender.handleCommand(command);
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
		synchronized (Contact.all) {
			final Vector cachedPages = Callback.all();
			synchronized (cachedPages) {
				// Maps each callback's key line to its callback; arrays hash by identity, so only
				// the exact stored line array matches.
				final Hashtable active = new Hashtable();
				for (int l = 0; l < cachedPages.size(); l++) {
					final Callback f = (Callback) cachedPages.elementAt(l);
					active.put(f.key, f);
				}
				final Vector users = Contact.all;
				final int i = users.size();
				for (int j = 0; j < i; j++) {
					final Contact c = (Contact) users.elementAt(j);
					if (c.hasHistory()) {
						final Channel channel = c.getChannel();
						final Vector chat = channel.lines;
						int end = chat.size();
						// Scans lines from the end; a line is rebuilt when it is a callback's key
						// or starts with '\r'.
						for (int k = chat.size() - 1; k >= 0; k--) {
							final char[][] previousMessage = (char[][]) chat
								.elementAt(k);
							Callback callback;
							if (previousMessage.length != 0
								&& ((callback = (Callback) active.get(previousMessage)) != null
									|| previousMessage[0][0] == '\r'))
							{
								// offset counts lines from k up to the previous rebuilt position,
								// so with 10 lines a match at 7 gives 3 and a later one at 4 also
								// gives 3.
								int offset = end - k;
								final Vector parts = channel.takeLines(previousMessage, offset);
								channel.removeLines(previousMessage, offset, false, false, false);
								final Vector reloadedParts = channel.insertLines(null, parts, 0, k);
								// The callback then points at the first rebuilt line and records
								// how many there are.
								if (callback != null && reloadedParts.size() > 0) {
									callback.key = reloadedParts.firstElement();
									callback.count = reloadedParts.size();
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
		// Clears cached menus and drops the history panel; updateHistory then runs only when
		// history is enabled.
		MenuScreen.clearCache();
		historyPanel = null;
		if (MXit.historyEnabled) {
			updateHistory();
		}
		mainForm.setTitle(MXit.getString(206));
		historyLoaded = false;
		// Gives queued events, the current chat, the room list and the cached image fresh values
		// so nothing from the old session remains.
		QueuedEvent.queue = new Vector();
		currentChat = new Contact();
		pendingMessages = new Vector();
		cachedImage = null;
	}

}
