/*
 * Runs the main canvas and the background loop behind it. The run method loops until drawState
 * reaches 5. It first plays the splash and load sequence, then shows queued contact events, runs
 * periodic jobs on tick counters and polls the network worker. Static fields hold the current
 * screen, the current chat, the shared forms and the singleton instance, so the chat helpers can
 * build command menus, send coloured text and push the resulting screens. showProgress swaps the
 * canvas in and sets loading. hideProgress acts only while loading is set, so the two calls must
 * stay paired.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Implements Runnable so one thread can drive splash timing, periodic jobs and network polling
 * through run, while the key and progress methods change the fields that loop reads.
 */
public final class MainCanvas extends Canvas implements Listener, Runnable {
    
    
    public static boolean debugMode = false;
	
	private static boolean exitRequested = false;

    public static boolean stateFlag = false;
                    
    public static MainCanvas instance = null;        

    private static int lastHeight;
    private static int lastWidth;
    
    /** device screen height */
    public static int screenHeight;
    
    /** device screen width */
    public static int screenWidth;

    /**
     * Holds Contact entries waiting to be shown as a notice or an accept/reject prompt. run reads
     * it only while holding its monitor.
     */
    private static Vector eventQueue = new Vector();

    public static boolean closing   = false; 
	public static boolean alertShown = false;

    public static long startTime;    

    public String[]   textLines;
    public String     statusText  = "";
    private String     pendingText = "";
    public String currentForm2;
    private String     inputText   = "";
    private String     savedText;
    private String[]   choices;
    private String     pendingTitle;
    private String     pendingBody;
    
    private boolean       backPending;
    public static Contact      currentChat = new Contact();
    
    public static long timestamp; 
    public static boolean closing2;
    public boolean loading;
    
    /**
     * Read by run and runLoadSequence. 1 makes run start the load sequence, 2 holds that sequence
     * in a repaint wait, 3 is set once the splash finishes, and 5 ends run and aborts the
     * sequence.
     */
    public static int drawState = 1;

    private static boolean started;
    
    public static Vector screenStack = new Vector();
    private Vector pendingScreens = new Vector();

    private String progressText;
    Image bufferImage;
    private Screen2 returnScreen;
    
    private int     progressMax;
    public  int     elapsedTicks;
	public 	boolean active;

    public static Screen2 currentScreen;
    
    /* forms */
    public static MenuScreen contactForm;    
    public static MenuScreen chatForm;    
    public static MenuScreen chatForm2;
    public static MenuScreen mainForm;
    private static MenuScreen formatForm;
    public static ChatScreen activeQuery;
	public static CarouselScreen history;

    /* queued status updates */
    private static Vector statusQueue = new Vector();

    private int selectedIndex;
    public boolean dirty;
    
    private long    lastActivity;
    
    /* quick access components */        
    public static Command     leftCommand;    
    public static Command     cancelCommand;
    public static Command     helpCommand;

    public static int scrollDelta;
    /**
     * Counts the single-step scroll ticks of a key repeat. A stale form is refreshed only while
     * this is 0, so it is never refreshed in the middle of a scroll.
     */
    private int frameIndex;
    /**
     * Number of single-step scroll ticks before run switches to fast scrolling.
     */
    private static int animationSteps = 5;
    private static int animationPhase;

    public static ConnectionWorker network;
    public static int pendingCount;
    public static boolean refreshNeeded;
    
    private boolean keyHeld;
    
    /**
     * Splash image names. plasmaIndex walks this array, and every plasma array below is indexed in
     * parallel with it, so their lengths must match.
     */
    private String[] plasmaFiles = {            
        "plas1.png",
        "plas2.png",
    };
    
    /* animation details */
    
    private int[]   plasmaOffsets = new int[2]; //NOTE: ms wait after each animation
    private int[]   plasmaSpeeds  = {3, 3};
    private int[]   plasmaPhases  = {0, 0};
    /**
     * Checked by handleKey: a key 5 press counts as a click only while the current splash is
     * marked visible here.
     */
    public boolean[] plasmaVisible = new boolean[2];
    
    /**
     * Allocated at the start of the splash loop and set by handleKey when a splash is clicked.
     * sendSplashClicks reads it afterwards.
     */
    private boolean[] plasmaEnabled;
    
    public int plasmaIndex;

    private Image   animationImage;
    
    private boolean blinkOn;
    private boolean pauseToggled;

    /**
     * Opens the compose screen for currentChat. A group with no members shows error 1035 over the
     * calling screen and returns without opening anything.
     */
    private void openForm(Screen2 commandScreen) {        
        
        if (currentChat.isGroup() && Contact.getGroupMembers(currentChat.group).size() == 0) {
            showErrorFor(1035, commandScreen);
            return;
        }
        
		boolean sent   = currentScreen.commands.contains(Command.SEND_FILE);
		boolean sent2 = currentChat.isMenuStale();
        
		// The first two clauses together reduce to the stale flag alone. The commands are
		// therefore rebuilt whenever the chat's menu is stale or the emoticon command is missing.
		if ((sent2 && sent == false) || (sent2 && sent && true) || 
			(currentScreen.commands.contains(Command.EMOTICONS) == false)) {
			
			currentScreen.clearCommands();
			
			// With the custom editor active and the compact menu off, the first command is SEND
			// for empty text and EDIT once text exists.
			if (MXit.customEditor && MXit.editorActive) {
				if (MXit.compactMenu == true) {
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
                
                if(MXit.keyRepeat == false || MXit.colorEnabled) {
                    currentScreen.addCommand(Command.FORMATTING);
                }
			}
			
			if (currentChat.canReceiveFiles()) {
				currentScreen.addCommand(Command.SEND_FILE);
			}
			
			// When text exists and the compact menu is off, SEND is added again, so it also
			// appears after the other commands.
			if (MXit.customEditor && MXit.editorActive && currentScreen.getText() != null) {
				if (MXit.compactMenu == false) {
					currentScreen.addCommand(Command.SEND);
				}
			}
			
			instance.updateMenu(currentScreen, false);
		}
        
        // sendChat later reads this data back as the Contact to send to, so it has to be set
        // before the screen is pushed.
        currentScreen.data =  currentChat;
        
        if (currentChat.isGroup()) {
            
            if (MXit.customEditor && MXit.editorActive) { 
                ListEntry entry;
                ((TextScreen)currentScreen).setConstraints(true, MXit.editorActive ? ((TextScreen)currentScreen).getConstraints()
                        : MXit.customEditor && currentScreen.hasEntry() && (entry = (ListEntry)currentScreen.data).screen != null && entry.screen instanceof TextScreen
                        ? ((TextScreen)entry.screen).getConstraints() : ((TextBox)currentScreen.displayable).getConstraints(), 0);
            }
            
            // A transient calling screen is skipped: Back then returns to that screen's own back
            // screen.
            currentScreen.setBackScreen(Screen2.isTransient(commandScreen.name) ? commandScreen.backScreen : commandScreen);            

        } else {            
            currentScreen.setBackScreen(currentChat.getChatScreen());
        }
        
        currentScreen.setTitle(currentChat.displayName);        
        pushScreen(currentScreen);
    }

    /**
     * Prepares the message for currentChat, adds it to the chat screen and shows that screen. Any
     * exception rolls back the contact and shows notice 1120 over the chat screen.
     */
    private void sendMessage(ChatMessage msg, String text) {
		
		ChatScreen chat = currentChat.getChatScreen();
		
		try {
			
			msg.prepare(currentChat, text);
			
			chat.addMessage(currentChat, msg, 2, ChatMessage.format(msg, true, false, false));

			pushScreen(chat);
						
		} catch (Exception e) {
			currentChat.rollback();    
			showNotice(1120, chat, false);
		}
    }
	
    private synchronized void pollLock2() {}

    /**
     * Sends the text of the input screen to the current contact or group.
     */
    private void sendChat(int code, String fid) {        
        // Builds the outgoing text, records the message locally and sends it. Groups go out in one
        // network call; a single contact is sent after its chat screen is shown. The input text is
        // cleared afterwards.
        String      alertText   = null;
        
        final Contact c = (Contact)currentScreen.data;
        int i2 = 0;
        
		// A colour of -1 on the chat screen means none is set, so the default colour is used
		// instead.
		int nid = currentChat.getChatScreen().textColor;
		
		if (nid == -1) {
			nid = MXit.defaultColor;
		}
		
		if (nid != -1 && c.usesColor()) {
			StringBuffer data3 = new StringBuffer(currentScreen.getText());
			
			if (data3.length() > 0) {
				// prefix the colour code and insert it again after each marker sequence
				String ns = MXit.colorCode(nid);

				// The colour code goes at the front. chars keeps the original text without that
				// prefix, and offset tracks the matching insert position inside data3.
				data3.insert(0, ns);
				char[] chars = new char[data3.length() - ns.length()];
				data3.getChars(ns.length(), data3.length(), chars, 0);
				int offset = ns.length();
				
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
							// inserted length, so later positions in data3 stay aligned with
							// chars.
							offset += i - i2;
							i2 = i;
							data3.insert(offset, ns);
							offset += ns.length();
							
						} catch (Exception re) {							
						}
					}
				}
			}
			
			alertText = data3.toString();
		} else {
			alertText = currentScreen.getText();			
		}
			
        // The parsed flags, plus 0x200, become the message flags. Bit 0x800000 of the parsed value
        // also decides the notice shown at the end.
        int l = MessageFlags.parse(alertText, code);
        final ChatMessage msg    = new ChatMessage(c, alertText);
		
		msg.flags = l | 0x200;
        
		if (c.isGroup()) {
			Vector cv = Contact.getGroupMembers(c.group); 
        
			// For a group, the main form is shown and the text goes to the network once for all
			// members. After that, each member's chat screen records the message.
			pushScreen(mainForm);
			
			network.sendGroupMessage(c, cv, alertText, 1, fid, msg.flags);
			
			String senderText = msg.text;
			
			for (int i = 0; i < cv.size(); i++) {                        
			
				// One message object is reused for every member. Its text and recipient are reset
				// before each append, and bit 0x10 is cleared before each append.
				msg.text = senderText;
				msg.flags &= ~0x10;
				
				Contact contact = (Contact)cv.elementAt(i);
				msg.recipient = contact;			
				contact.getChatScreen().appendMessage(contact, msg, 1);
			}
				
			markPending(2);
		} else {
			ChatScreen chat = c.getChatScreen();            

			chat.setTitle(c.displayName);
			
			// Clears bit 0x10 before the message is shown locally. Only the flags sent to the
			// network by the group path still carry it.
			msg.flags &= ~0x10;
			chat.appendMessage(c, msg, 1);		
			pushScreen(chat);		
			
			ConnectionWorker.sendMessage(c, alertText, 1, fid, l);
		}
		
		currentScreen.setText("");
        
        if ((l & 0x800000) != 0) {
            showMessage(MXit.getString(444), null);
        }
    }
        
    /**
     * Reads the label from field 361 and rebuilds bits 0x200000 and 0x400000 of the contact flags.
     * Both bits are cleared first, so the result depends only on fields 363 and 360.
     */
    private static String readLabel(Contact c, Command cmd) {
        
        String label = cmd.form.getField(361);
        
		c.flags = c.flags & ~0x600000;
		
        if (cmd.form.getField(363) == "true") {
            c.label = label;
			c.flags = c.flags | 0x200000;
        }
        if (cmd.form.getField(360) == "true") {
			c.flags = c.flags | 0x400000;                
        }
        return label;
    }
    
    /**
     * Field 273 holds the status text. If it equals string 230, an empty status is returned
     * instead.
     */
    private static String getStatusText(Screen2 screen) {    
        String statusText = screen.getField(273);
        
        if (statusText.equals(MXit.getString(230))) {
            statusText = "";
        }
        
        return statusText;
    }
    
    /**
     * Maps the mood field to a code: string 416 gives 0, 417 gives 1 and 418 gives 2. Any other
     * value also gives 0.
     */
    private static int getStatusCode(Screen2 screen) {    
        String mood = screen.getField(296);
        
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
        if ("".equals(name) == false) {
            
            if (MXit.getString(230).equals(name)) {
                showMessage(MXit.getString(1133), null);
                return false;
            }
            
            if (Contact.findByName(name) == null) {
                return true;
            }
            
            showMessage(MXit.getString(1027), null);
            return false;
        }

        
        showMessage(formatString(1128, Integer.toString(1)), null);
    
        return false;
    }

    
    /**
     * A null contact means a new group. Blank names, after trimming, count as missing, and a new
     * group without a name only shows notice 605.
     */
    private void saveGroup(Contact contact, Screen2 commandScreen) {
        boolean is_new_group = (contact == null);
        String group_name = ((MenuScreen)commandScreen).getItemText(602);
        
        if (group_name != null && "".equals(group_name.trim())) {
            group_name = null;
        }
        
        // if creating a new group and the group name is blank, display message and do nothing...
        if (is_new_group && (group_name == null || "".equals(group_name))) {
            showNotice(605, null, false);
            return;
        }
        
        Vector group = new Vector();
    
        // Scans the items that come after item 604. An entry is added to the group, and registered
        // with the network worker, when its low four flag bits equal 3 and it is checked.
        for (int i = ((MenuScreen)commandScreen).indexOfItem(604)+1, j=((MenuScreen)commandScreen).items.size(); i < j; i++) {
            ListEntry entry = ((MenuScreen)commandScreen).getItem(i);
            ListEntry listEntry = entry;
    
            if ((entry.flags & 0xf) == 3 && listEntry.isChecked()) {
                Contact candidate = Contact.fromAddress(listEntry.getValue());
                group.addElement(candidate);
                network.addMember((Contact)group.lastElement());
            }
        }
        
    
        String groupStatus = getStatusText(getStatusScreen());
        
        // A new group is always sent. An existing group is updated only when at least one member
        // is checked.
        if (is_new_group) { // new group...
            network.updateGroup(is_new_group, group_name, group, groupStatus);
            
        } else if (!group.isEmpty()) { // existing group update...
            network.updateGroup(is_new_group, contact.address, group, groupStatus);
        }
        

        pushScreen(is_new_group ? mainForm : currentChat.getChatScreen());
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
		contact.displayName = groupName;		
		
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
        
        if (contactData.contact.isGroup()) {
            group = Contact.getGroupMembers(contactData.contact.group);
        }
        
        char[][]   test = null;
        
        if (group != null) {
            test = new char[group.size()][];
    
            for (int i = 0; i < group.size(); i++) {
                test[i] = ((Contact)group.elementAt(i)).getChatScreen().encodeThread(108, contactData.threadId, 0, contactData.getSequence(), -1);
            }
            
            // The broadcast contact is added after the thread ids are encoded, so it has none. For
            // example, 3 members plus broadcast give 4 recipients but only 3 thread ids.
            if (contactData.broadcast) {
                group.addElement(Contact.forType(8192));
            }
            
            Contact[] cl = new Contact[group.size()];
            group.copyInto(cl);
    
            contactData.threadIds = test;
            return cl;
        }

        test = new char[1][];
        // A non-group thread is encoded through the proxy when one is set, and through the contact
        // otherwise.
        test[0] = (contactData.proxy != null ? contactData.proxy : contactData.contact).getChatScreen().encodeThread(108, contactData.threadId, 0, contactData.getSequence(), -1);
    
        contactData.threadIds = test;
        return null;
    }

   
    /**
     * Reloads the theme while a progress message is shown.
     */
    private static void reloadTheme(MenuScreen form) {
        // Shows progress while the theme and fonts are reset. Failures in resetting fonts or
        // applying the theme are swallowed, so hideProgress always runs and the progress display
        // ends.
        instance.showProgressById(127, form);

        Theme.reset();
        MenuScreen.resetFonts(false);
        
        try {
            MenuScreen.resetFonts(true);
            MenuScreen.applyTheme(false);
        } catch (Exception e) {}

        instance.hideProgress();
    }
        
    /**
     * When the history carousel exists, each panel's carousel link and CLOSE command are brought
     * in line with the setting; CLOSE is added only for a non-persistent carousel. Otherwise a new
     * carousel is built. Both paths end in a relayout.
     */
    public static void refreshHistory() {
		if (MainCanvas.history != null) {
			
			CarouselScreen carousel = MainCanvas.history;
			
			for (int i = 0; i < carousel.panels.size(); i++) {		
				MenuScreen panel = (MenuScreen)carousel.panels.elementAt(i);
				
				if (MXit.carouselEnabled) {
					panel.carousel = carousel;
					
					if (carousel.persistent == false) {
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
			MainCanvas.history  = new CarouselScreen(mainForm, 129, 80);
			MainCanvas.history.init();
		}
		
		MainCanvas.history.relayout();
    }           
    
    private void applyCommand(Command cmd) {
        // Command 106 inserts a colour code. Every other command inserts its payload string.
        String reply = (cmd.id == 106 ? MXit.colorCode(cmd.payload.color) : (String)cmd.payload.value);

		int so = currentScreen.getCaret();
		int len = currentScreen.getLength();
		
		// A caret at 0 or below is treated as the end of the text.
		if (so <= 0) {
			so = len;
		}

        if (len > 0) {
            char[] buffer = new char[len];
			
			if (MXit.customEditor && MXit.editorActive) {
			   String content = ((TextScreen)currentScreen).getString();
			   buffer = content.toCharArray();
			} else {
				currentScreen.getChars(buffer);
			}			
            
            // The markers ".+" and ".-" go in at the caret as they are. Any other reply is placed
            // around the word at the caret.
            if (reply.equals(".+") || reply.equals(".-")) {
                currentScreen.insert(reply, so);
               
            } else {
                
                // Walks back from the caret to the nearest whitespace and inserts the reply after
                // it, or at 0 if none is found. For "hi there" with the caret at 8, the scan
                // reaches the space at 2 and inserts at 3.
                int i = so == buffer.length ? so : so == 0 ? so : so-1;
                
                for (; i>=0; i--) {
                    if (i < buffer.length && (buffer[i] == ' ' || buffer[i] == '\t' || buffer[i] == '\r' || buffer[i] == '\n')) {
                        currentScreen.insert(reply, ++i);
                        break;
                    }
                    
                    if (i == 0) {
                        currentScreen.insert(reply, i);
                        break;
                    }
                }
                
                // Continuing that example with reply "*": ep is 8, the new text "hi *there" has
                // length 9, and no whitespace occurs from 8 onward. The reply is therefore
                // appended at 9, giving "hi *there*".
                int ep = so + (reply.length() - 1);
                
                buffer = new char[len = currentScreen.getLength()];
			
				if (MXit.customEditor && MXit.editorActive) { 
				   String content = ((TextScreen)currentScreen).getString();
				   buffer = content.toCharArray();
				} else {	
					currentScreen.getChars(buffer);
				}
                
                if (reply.startsWith("#")) {
                    reply = "#??????";
                }
                
                for (i = ep; i <= buffer.length; i++) {
                    if (i == buffer.length) {
                        currentScreen.insert(reply, i);
                        break;
                    }
                    if (buffer[i] == ' ' || buffer[i] == '\t' || buffer[i] == '\r' || buffer[i] == '\n') {
                        currentScreen.insert(reply, i);
                        break;
                    }
                }
            }
            
        } else {
        
            // Empty text gets the markers alone. A '#' reply gets a fixed closing sequence, and
            // any other reply is doubled, so "*" becomes "**".
            if (reply.equals(".+") || reply.equals(".-")) {
                currentScreen.setText(reply);

            } else {

                if (reply.startsWith("#")) {
                	currentScreen.setText(reply + "#??????");
                } else {
                    currentScreen.setText(reply + reply);
                }
            }
        }
        
        pushScreen(currentScreen);
    }        

    /**
     * Shows a progress message and returns to the given screen when it is hidden.
     */
    public final synchronized void showProgress(String text, Screen2 returnTo) {
        scrollDelta = 0;
        returnScreen = returnTo;
        progressText = text;
        progressMax = 2000;
        elapsedTicks = 0;
        active = true;
        
        if (!loading) {
            showCanvas(this);
            loading = true;
        }
    }

    public final synchronized void showProgressById(int code, Screen2 returnTo) {
        showProgress(MXit.getString(code), returnTo);
    }

    /**
     * Returns to the saved screen, or to mainForm when none was saved. Does nothing unless a
     * progress display is open.
     */
    public final synchronized void hideProgress() {
        if (loading) {
            loading = false;
            pushScreen(returnScreen == null ? mainForm : returnScreen);
        }
    }

    /**
     * Non-positive values are ignored. A valid maximum restarts the tick count and clears active.
     */
    public final void setProgressMax(int max) {
        if (max > 0) {
            progressMax = max;
            elapsedTicks = 0;
            active = false;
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
		boolean hog = true;
		
        if (plasmaVisible[plasmaIndex] && code == Canvas.KEY_NUM5) {
            plasmaEnabled[plasmaIndex] = true;
        } else if (code == Canvas.KEY_POUND) {
            pauseToggled = !pauseToggled;
			requestRedraw(8);
        } else {
			hog = false;
		}
		
		return hog;
	}

    /**
     * Sets the splash image and its timing
     * 
     * @param i
     *            the image
     */
    public final void setSplashImage(Image i, int offset, int speed, int phase) {
        if (i != null) {
            animationImage = i;
            plasmaOffsets[plasmaIndex] = offset;
            plasmaSpeeds[plasmaIndex]  = speed;
            plasmaPhases[plasmaIndex]  = phase;
        }
    }
    
    /**
     * For each clicked splash, sends the splashInfo element that sits just before that splash's
     * file name.
     */
    private void sendSplashClicks() {
        for (int i = 0; i < plasmaFiles.length; i++) {
            if (plasmaEnabled[i]) {
                
                network.sendClick((String)MXit.splashInfo.elementAt(MXit.splashInfo.indexOf(plasmaFiles[i]) - 1));
                
            }
        }
    }

        
    /**
     * id is 1 only when the sequence starts on the first splash. Only then does the login or
     * registration routing at the end run.
     */
    private void runLoadSequence() {
		int id = plasmaIndex == 0 ? 1 : 0;
		boolean fethLabel = false;
		
		boolean force = false;
		
		byte[] d = MXit.loadRecord("p");
		
		// A missing "p" record, or one that differs from the current version string, forces a
		// reset of counters and defaults.
		force = d == null || !(new String(d).equals(MXit.getVersion()));

        /* override */
        if (plasmaIndex == 0 && force) {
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

		plasmaEnabled = new boolean[plasmaFiles.length];        
		

		try {
            if (!MXit.loggedIn && !MXit.startHidden) {
                MXit.initDisplay();
                MenuScreen.initStyles();
                MenuScreen.resetFonts(false);
                MenuScreen.loadImages();
            }
            
            
            // Each pass shows one splash and waits for it, then advances plasmaIndex. The loop
            // breaks after the last file.
            do {                
                keyHeld = false;
                long stopTime = 0;

                
                if (plasmaIndex == 0) {
                                        
                    if (force) {
                    
                        MXit.messageCounter = 0;
                        MXit.retryCounter = 0;
                        MXit.resetDefaults();
                        MXit.saveSettings();

                    }
                    
                    if (MXit.rememberLogin && !MXit.newInstall) {
                        fethLabel = false;
                    }
                    
                    MXit.newInstall = false;
                    MXit.saveState();
                    MXit.loadState();
                    
                    // The first splash comes from the theme resources and always waits 1500 ms.
                    Splash.show((byte[])Theme.resources.get(plasmaFiles[plasmaIndex]));
                                        
					plasmaOffsets[plasmaIndex] = 1500;
                } else {
                    int index = MXit.splashInfo.indexOf(plasmaFiles[plasmaIndex]);
					
                    if (index != -1) {
                        // The element at index - 1 + file count holds a failure count. The splash
                        // is loaded only while that count is below 3, and each load failure adds
                        // one and saves the state, so a splash that fails three times is skipped.
                        int c = index - 1 + plasmaFiles.length;                        
                        
						int count = 0;
						
						if ((count = MXit.parseInt((String)MXit.splashInfo.elementAt(c), 3)) < 3) {
                        
							try {
                        		Splash.show(MXit.loadRecord(new StringBuffer().append(plasmaFiles[plasmaIndex]).append(MXit.fileSuffix).append(MXit.platform.name).toString()));
							} catch (Throwable t) {
								MXit.splashInfo.setElementAt(Integer.toString(count+1), c);
								MXit.saveState();
							}
                        }
                        
                    }
                }
                
                
                
                if (animationImage != null) {
                    requestRedraw(8);
                    
                    serviceRepaints();
                    long stopTime1 = System.currentTimeMillis() + plasmaOffsets[plasmaIndex];
                    
                    if (plasmaIndex == 0) { 
                        lastWidth  = screenWidth;
                        lastHeight = screenHeight;
                    }
                    

                    // The wait loop runs while paused, or until the offset elapses unless a key is
                    // held. It sleeps in 50 ms steps and redraws a clicked splash on each step.
                    while (pauseToggled || (keyHeld == false && stopTime1 > System.currentTimeMillis())) {
                        Thread.sleep(50);
                        
                        if (plasmaEnabled[plasmaIndex]) {
                            if (stopTime == 0) {
                                stopTime = System.currentTimeMillis() + 300;
                                blinkOn = true;
                            } else {
                                if (stopTime > System.currentTimeMillis()) {
                                    blinkOn = false;
                                }
                            }
                            
                            requestRedraw(8);
                        }
                    }
                }
                
                
                
                if (plasmaIndex+1 >= plasmaFiles.length || ++plasmaIndex <= 0) {
                    break;
                }
                
            } while (true);
            
        } catch (Throwable e) {
        }
        
		// Releases the theme resources once every splash has been shown.
		Theme.resources = null;
        
		// Moving drawState to 3 stops run from calling this sequence again.
		drawState = 3;
        
		if (id != 0) {
			if (MXit.hasAccount()) {
				if (!MXit.isSessionValid()) {
                    MXit.restoreSession();
				}
            
                if (MXit.canAutoLogin() && MXit.savePassword && MXit.saveUserName && (MXit.newInstall || MXit.isSessionValid())) {
                    fethLabel = true;
                } else {
                    fethLabel = false;
                }

                // animationPhase becomes 2 if the password is saved, 1 if only the user name is
                // saved, and 0 otherwise.
                animationPhase = MXit.savePassword ? 2 : MXit.saveUserName ? 1 : 0;
			}
            
            showPlatformRequest();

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
            if (fethLabel && MXit.hasAccount()) {
                startLogin();
            } else if (MXit.needsUpdate()) {
                if (MXit.themeId != -1) {
                    Theme.reset();
                    MenuScreen.resetFonts(false);
                    MenuScreen.applyTheme(false);
                }
                
                showScreen(6, true);
                
            } else {
                showPlatformRequest();
                pushScreen(activeQuery);
            }
            
        } else if (!MXit.startHidden) {
            pushScreen(mainForm);
        }
		
		// Screens 160 pixels high or less get 24-pixel rows, and those 416 or higher get 48.
		// Heights in between keep the current row height.
		if (screenHeight > 0) {
			if (screenHeight <= 160) {
				MenuScreen.rowHeight = 24;
            } else if (screenHeight >= 416) {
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
    public static void queueStatus(String s) {
        synchronized(statusQueue) {
            statusQueue.addElement("status=" + s);
        }
    }
    
    public final void run() {
        
        int count = 0;
        
        if (MXit.fullScreen) {
            setFullScreenMode(true);
        }
        
        showCanvas(this);
        
        // Waits until the canvas is shown before reading its width and height.
        while (instance.isShown() == false) {}
        
        instance.serviceRepaints();
		
        screenWidth = getWidth();
        screenHeight = getHeight();
        
        
		while (drawState != 5) {

			// While not logged in, starts a fresh connection whenever the worker is not in state 1
			// and can connect.
			if (ConnectionWorker.enabled && backPending == false && MXit.loggedIn == false) {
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
				count++;
                MXit.processEvents();
                      
            } else if (drawState == 1) {
                runLoadSequence();
				
			} else {                
				
				try {
					Screen2 formRef = getCurrentForm();
						
					if (frameIndex == 0 && formRef.stale) {
						formRef.refresh();
					}
					
					synchronized (eventQueue) {
						// Shows the first queued contact once 20 has elapsed or the form is idle,
						// and never while closing. An update gets a plain notice; anything else
						// gets an accept/reject prompt and sets alertShown.
						if (eventQueue.isEmpty() == false && (hasElapsed(20) || formRef.isIdle()) && !closing) {
							Contact contact = (Contact)eventQueue.firstElement();
							if (contact.isUpdate()) {
								
								String alertText = new StringBuffer().append(MXit.replace(MXit.getString(610), "$N", contact.inviter)).append(contact.displayName).toString();
								
								showFormMessage(getCurrentForm(), alertText, false, false, null, Command.OK, 4);
							} else {
								Vector cmds = new Vector();
								cmds.addElement(Command.ACCEPT);
								cmds.addElement(Command.REJECT);								
								cmds.addElement(new Command(23, 3, 3, (short)0));
								
								alertShown = true;
								
								String data = MXit.getString(1009) + contact + (contact.inviteText != null && !contact.inviteText.equals("") ? "\n" + MXit.colorCode(Theme.getColor(4)) + contact + ": " + contact.inviteText : "");
								showFormChoices(getCurrentForm(), data, false, false, null, cmds, 4);
							}
							
						}						
					}
					
					
					// Runs every 25 ticks. Each normal tick sleeps 40 ms, so this is roughly once
					// a second plus processing time.
					if (count % 25 == 0) {

						if (count % 500 == 0) {
							if (MXit.online && Contact.isModified()) {
								markPending(2);
							}
						}

						// The idle timeout is in seconds, so it is multiplied by 1000 to compare
						// with milliseconds. closing2 ensures the timeout is handled only once.
						if (MXit.loggedIn && MXit.idleTimeout != -1 && !closing2 && MXit.presence == 1 && ((System.currentTimeMillis() - lastActivity) > (MXit.idleTimeout*1000))) {
                            closing2 = true;
                            handleTimeout(2);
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
									Object[] result = network.post("https://twitter.com/statuses/update.xml", 
												status, MXit.twitterUser, MXit.twitterPassword);
									
									if (401 == Integer.parseInt((String)result[2])) {
										showPopup(MXit.getString(1143), null, false, null, true, 2);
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

                    Screen2 screen = formRef;
                    
					// While a key repeats, the first animationSteps ticks scroll one step each,
					// and later ticks scroll fast. Releasing the key resets the counter to 0.
					if (MXit.keyRepeat && scrollDelta != 0 && MXit.autoRepeat) {
						if (frameIndex < animationSteps) {
							frameIndex++;
							screen.scroll(scrollDelta);
						} else {
							screen.scrollFast(scrollDelta);
						}                    
					} else {
						frameIndex = 0;
					}
                    
                    
                    // The clock updates every 250 ticks, and the keep-alive below runs every 1500
                    // ticks while online.
                    if (count % 250 == 0) {
                        updateClock();
                    }
                    
                    
                    if (MXit.keepAlive && MXit.online && count % 1500 == 0) {
                        stopMonitor();
                        requestRedraw(2);
                    }
                    
                    Thread.sleep(40);
					count++;
					
				} catch (Throwable e) {
				}
			}

            
			// Checked on every loop pass, but count only advances in the progress and normal
			// branches. The network polls and the contact sync request run when it is a multiple
			// of 25.
			if (count % 25 == 0) {
                
                if (ConnectionWorker.enabled) {
                    ConnectionWorker.poll();
                    TransferQueue.poll();
                }
                
                if (MXit.syncContacts && MXit.loggedIn && !MXit.syncPending && (!MXit.pendingAdds.isEmpty() || !MXit.pendingRemovals.isEmpty())) {
                    MXit.syncPending = true;
                    MXit.wakeWorker();
                }
			}
		}
	}
}
