/*
 * A single row of a menu screen: its text, icons, state bits and a payload whose kind depends on
 * the row's type, kept in the low four bits of flags. Each constructor picks the type and builds
 * the matching payload: a sub-screen wrapping a date field, text box or gauge, a custom text-input
 * ContactScreen, a Vector of child rows, an Image or a Command. The owning screen calls draw to
 * paint the row and drawFocus to paint the focus frame, and calls activate when the row is chosen.
 * For type 14 rows, findById, selectIndex, selectEntry and getSelected work on the child Vector
 * and record the choice in selection.
 */
import java.util.Vector;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ListEntry implements ItemStateListener {
	/**
	 * Low four bits hold the type (0 to 15); higher bits are state: 16 expanded, 32 selected, 128
	 * highlighted, 256 bordered, 512 locked.
	 */
	public int flags;
	public int id;
	public String label;
	/**
	 * Cached pixel width of the drawn text; Integer.MAX_VALUE makes draw measure it again.
	 */
	private int textWidth = Integer.MAX_VALUE;
	/**
	 * Its kind follows the type: Screen2 for 1 and 11 to 12, a Screen2 or ContactScreen for 10,
	 * Command for 2, Vector of child ListEntry for 14, Image or null for 9.
	 */
	public Object payload;
	public int posX, posY;
	/**
	 * For type 14, the chosen child row; when it holds a Contact, draw shows that contact's
	 * avatar, status icon and status line.
	 */
	public Object selection;
	int iconId;
	/**
	 * -1 when absent; setChecked stores 12 for checked and 13 for unchecked.
	 */
	public int altIconId;
	/**
	 * Used by draw as the clip width in list mode and by activate as the popup width for type 14.
	 */
	public int width;
	public int height;
	/**
	 * Either the owning Screen2 or a parent ListEntry; child rows are indented by
	 * MenuScreen.childIndent.
	 */
	public Object parent;
	public int code;
	/**
	 * Object the row stands for: a Contact, an account, a marker string, a Font ...
	 */
	public Object value;
	/**
	 * Position of an option in its group, or another small number the form keeps with the row.
	 */
	public int index;
	/**
	 * Colour of a colour row.
	 */
	public int color;
	/**
	 * -1 when the row cannot be moved up or down in its list.
	 */
	public int linkId = -1;
	/**
	 * Text style of the row (0 plain, 2 italic).
	 */
	public int style;

	public ListEntry(int kind, String title) {
		initialize(title, kind);
	}

	/**
	 * Type 1: activate dispatches Command.ACTIVATE aimed at the given screen.
	 */
	public ListEntry(String title, Screen2 screen) {
		initialize(title, 1);
		payload = screen;
	}

	/**
	 * Type 11: the row shows the formatted date, and activating it pushes a form holding the date
	 * field with an OK command.
	 */
	public ListEntry(DateField dateField) {
		String dateStr = MXit.formatDate(dateField.getDate(), 1, false);
		initialize(dateStr, 11);

		Form form = new Form(null);
		form.append(dateField);
		Screen2 screen;
		payload =
			screen =
				new Screen2(form, null, MainCanvas.instance, 124, 5);
		screen.addCommand(Command.OK);
	}

	/**
	 * Type 14 drop-down over the given child rows; getText reports "" for this type whatever text
	 * holds.
	 */
	public ListEntry(Vector items) {
		initialize("", 14);
		payload = items;
	}

	/**
	 * Type 10 text input; a null message is shown as "". With custom text input the payload is a
	 * configured ContactScreen, otherwise a Screen2 around a platform TextBox.
	 */
	public ListEntry(String title, String message, int maxSize, int constraints) {
		if (message == null) {
			message = "";
		}

		initialize(message, 10);

		if (MXit.customTextInput) {
			ContactScreen screen =
				new ContactScreen(12, 107);
			screen.setMaxLength(maxSize);
			screen.setConstraints(constraints);
			screen.setText(message);
			screen.setTitle(title);
			payload = screen;
		} else {
			createTextBox(title, message, maxSize, constraints);
		}
	}

	/**
	 * Replaces payload with a new Screen2 around a TextBox; setInputMode calls this again to
	 * rebuild the box.
	 */
	private void createTextBox(
		String title,
		String message,
		int maxSize,
		int constraints) {
		Screen2 screen;
		payload =
			screen =
				new Screen2(
					new TextBox(title, message, maxSize, constraints),
					null,
					MainCanvas.instance,
					108,
					5);
		screen.addCommand(Command.OK);
	}

	/**
	 * Type 12: the form listens to itself, so each gauge change rewrites its label. The OK copy
	 * targets a second command with the given code, and that command targets this row.
	 */
	public ListEntry(Gauge gauge, short commandCode) {
		initialize(gauge.getLabel(), 12);

		Form form = new Form(null);
		form.setItemStateListener(this);
		Screen2 screen;
		payload =
			screen =
				new Screen2(form, null, MainCanvas.instance, 125, 5);
		screen.setItem(gauge);

		Command okCmd = Command.OK.copy();
		Command rowCmd = new Command(commandCode);
		rowCmd.payload = this;
		okCmd.payload = rowCmd;
		screen.addCommand(okCmd);
	}

	public ListEntry(Image image) {
		initialize("", 9);
		payload = image;
	}

	/**
	 * Type 9 with no payload, so draw paints only the (empty) text.
	 */
	public ListEntry() {
		initialize("", 9);
	}

	public ListEntry(String label, Command command) {
		initialize(label, 2);
		payload = command;
	}

	/**
	 * setText runs while payload is still null, so no ContactScreen is touched. kind must fit in
	 * four bits or it spills into the state bits. setSelected(true) also sets highlight, then the
	 * last call clears highlight for input (5, 7, 8), divider (15) and image (9) types; e.g. kind
	 * 9 ends selected but not highlighted.
	 */
	private void initialize(String title, int kind) {
		setText(title);
		// the low four bits of the flags hold the entry type
		flags &= ~15;
		flags += kind;
		iconId = -1;
		altIconId = -1;
		setFlag(false, 64);
		setSelected(true);
		setBordered(true);
		setHighlighted(!isInput() && !isDivider() && !isImage());
	}

	/**
	 * Rebuilds the gauge label from its current label and value on every change.
	 */
	public void itemStateChanged(Item item) {
		if (item instanceof Gauge) {
			Gauge gauge = (Gauge) item;
			gauge.setLabel(
				MXit.formatGaugeLabel(gauge.getLabel(), gauge.getValue()));
		}
	}

	public final boolean isImage() {
		return 9 == (flags & 15);
	}

	public final boolean isDivider() {
		return 15 == (flags & 15);
	}

	public final boolean isInput() {
		return (flags & 15) == 5
			|| (flags & 15) == 7
			|| (flags & 15) == 8;
	}

	/**
	 * True only when every bit of mask is set.
	 */
	final boolean hasFlags(int mask) {
		if ((flags & mask) == mask) {
			return true;
		}
		return false;
	}

	public final void setFlag(boolean value, int mask) {
		if (value) {
			flags |= mask;
		} else {
			flags &= ~mask;
		}
	}

	public final boolean isExpanded() {
		return hasFlags(1 << 4);
	}

	public final void setExpanded(boolean value) {
		setFlag(value, 1 << 4);
	}

	public final void setLocked(boolean value) {
		setFlag(value, 1 << 9);
	}

	public final boolean isToggle() {
		return 4 == (flags & 15);
	}

	public final boolean isGroup() {
		return 14 == (flags & 15);
	}

	public final void setSelected(boolean value) {
		setFlag(value, 1 << 5);
		setHighlighted(value);
	}

	public final void setHighlighted(boolean value) {
		setFlag(value, 1 << 7);
	}

	public final void setBordered(boolean value) {
		setFlag(value, 1 << 8);
	}

	public final int getType() {
		return flags & 15;
	}

	public final boolean isLink() {
		return 6 == (flags & 15);
	}

	public final void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public final void setChecked(boolean checked) {
		this.altIconId = (checked ? 12 : 13);
	}

	public final void clearAltIcon() {
		this.altIconId = -1;
	}

	public final int getIconId() {
		return iconId;
	}

	public final boolean isChecked() {
		return this.altIconId == 12;
	}

	/**
	 * A custom ContactScreen's live text takes priority over the cached text; type 14 always
	 * reports "" and a null text reports "".
	 */
	public final String getText() {
		if (MXit.customTextInput
			&& payload instanceof ContactScreen) {
			return
				((ContactScreen) payload).getText();
		}

		if (isGroup()) {
			return "";
		}

		return (label == null) ? "" : label;
	}

	public final void setTextFromId(int resourceId) {
		setText(MXit.getString(resourceId));
	}

	/**
	 * Resets the width cache so the next draw remeasures; the text is mirrored into a
	 * ContactScreen payload even when custom input is off.
	 */
	public final void setText(String text) {
		this.label = text;
		textWidth = Integer.MAX_VALUE;

		if (payload instanceof ContactScreen) {
			((ContactScreen) payload).setText(text);
		}
	}

	/**
	 * For a TextBox screen, builds a new box with the same title and max size but empty content,
	 * so any typed text is dropped.
	 */
	public final void setInputMode(int mode) {
		if (MXit.customTextInput &&
			payload instanceof ContactScreen) {
			((ContactScreen) payload).setConstraints(mode);
		} else if (payload instanceof Screen2) {
			Screen2 screen = (Screen2) payload;
			TextBox textBox = (TextBox) screen.displayable;
			createTextBox(textBox.getTitle(), "",
				textBox.getMaxSize(), mode);
		}
	}

	public final void clearText() {
		if (MXit.customTextInput
			&& payload instanceof ContactScreen) {
			((ContactScreen) payload).setText("");
		} else if (payload instanceof Screen2) {
			Screen2 screen = (Screen2) payload;
			TextBox textBox = (TextBox) screen.displayable;
			textBox.setString("");
		}
	}

	/**
	 * Paints one row at y + posY: icon or image at the left, then from the right edge leftwards
	 * the avatar, expand arrow and status icon, then the status line and clipped text.
	 */
	public final void draw(
		Graphics g,
		int y,
		int textY,
		Bounds bounds) {
		// Caller's textY is kept only on the status screen (type 20); otherwise it is recomputed
		// from the row height.
		int rowHeight = height - bounds.marginTop + bounds.marginBottom;
		boolean hasContact = (selection instanceof Contact);
		boolean drawStatus =
			MainCanvas.touchedScreen().screenId == 20;

		if (!drawStatus) {
			textY = bounds.textOffset(rowHeight);
		}

		boolean selectable = false;
		if (parent instanceof Screen2) {
			// In a parent screen that shows no contact extras, they are dropped unless on the status
			// screen.
			if (hasContact
				&& !drawStatus
				&& !((Screen2) parent).showsContactExtras()) {
				hasContact = false;
			} else if (((Screen2) parent).showsContactExtras()) {
				selectable = true;
			}
		}

		Contact contact = hasContact ? (Contact) selection : null;
		Image image = null;
		boolean hasAvatar = false;
		int previousColor = g.getColor();
		int posXForIcon = posX;
		// Text starts after the icon spacing only for non-input rows that have an icon, plus the
		// bounds indent.
		int posXForText = posX
			+ (!isInput() && iconId != -1 ? MenuScreen.iconSpacing : 0)
			+ bounds.indent;

		// determine if we are drawing an avatar
		boolean showAvatar =
			!(MXit.lowMemoryDevice && !MXit.avatarsEnabled
				|| !hasContact
				|| MXit.avatarMode == 0);

		// determine if we are drawing a status line
		boolean showStatusLine =
			MXit.statusLinesEnabled
				&& hasContact
				&& MXit.avatarMode != 0
				&& drawStatus;

		// determine if the contact's details are shown
		boolean showDetails =
			hasContact && selectable
				|| (MainCanvas.currentChat == contact
					|| MXit.avatarMode == 2)
					&& hasContact
					&& !contact.isHidden();

		if (showAvatar && showDetails) {
			image = contact.avatars[0];
			hasAvatar = image != null;
		}

		if (parent instanceof ListEntry) {
			posXForIcon += MenuScreen.childIndent;
			posXForText += MenuScreen.childIndent;
		}

		IconSet iconSet = null;
		int iconSize = 0;
		IconSet altIconSet = null;

		if (iconId != -1) {
			iconSet = IconSet.forId(iconId);
			iconSize = iconSet.height;
		}

		// When both icons are set, the alt icon's height is the one used for vertical centring.
		if (altIconId != -1) {
			altIconSet = IconSet.forId(altIconId);
			iconSize = altIconSet.height;
		}

		int rowY = y + this.posY;
		// Centres icons by adding half of rowHeight minus iconSize, unless an avatar or status
		// line needs the top of the row.
		int iconY =
			rowY
				+ ((!showAvatar && !showStatusLine)
					? MXit.divide(rowHeight - iconSize, 2)
					: 0);

		// Divider rows draw only a line across the row top and return.
		if (isDivider()) {
			g.setColor(
				Theme.color(
					28));
			g.drawLine(posX, rowY, posX + bounds.width, rowY);
			return;
		}

		if (iconId != -1) {
			iconSet.draw(g, posXForIcon, iconY, iconId);
		} else if (isImage() && payload != null) {
			image = (Image) payload;
			// Centres the image horizontally across bounds.width and vertically in the row; anchor
			// 0 is top-left.
			g.drawImage(image,
				posXForIcon + ((bounds.width
					- image.getWidth())
					>> 1),
				rowY + MXit.divide(rowHeight - image.getHeight(), 2),
				0);
		}

		// rightX moves left as each right-side element is drawn; gap is 0 until the first one, so
		// the first sits flush with the right edge.
		int rightX =
			(this.posX + bounds.width);
		int gap = 0;

		if (hasAvatar && showDetails) {
			rightX -= MenuScreen.avatarSize;
			g.drawImage(image, rightX,
				rowY
					+ MXit.divide(rowHeight - MenuScreen.avatarSize, 2),
				0);
			gap =
				MenuScreen.iconGap;
		}

		if (altIconId != -1) {
			if (isGroup()) {
				// Group rows get a gradient strip behind the arrow at the right edge, as tall as
				// the full row.
				MenuScreen.fillGradient(g,
					(this.posX + bounds.width) - iconSize,
					rowY - bounds.marginTop,
					altIconSet.width,
					height,
					0xFFEEEEEE,
					0xFFAAAAAA,
					false,
					true);
			}

			// In selectable screens the arrow takes an avatar-sized slot so arrows line up with
			// avatars.
			if (selectable) {
				rightX -= MenuScreen.avatarSize
					+ gap;
			} else {
				rightX -= (altIconSet.width
					+ gap);
			}

			altIconSet.draw(g, rightX, iconY, altIconId);
			gap = Math.max(
				gap,
				MenuScreen.iconGap);
		}

		// draw status icons
		boolean usePresenceText = false;

		if (hasContact) {
			int status =
				contact.mood;
			// The presence text stands in for the status message only when the contact has a
			// status but no message.
			usePresenceText =
				0 != status
					&& contact.statusMessage == null;

			ListEntry statusEntry;
			// The status icon is borrowed from the chat form's row whose id equals the status in
			// group 900; no such row means no icon.
			if (0 != status
				&& null != (statusEntry =
					MainCanvas.presenceForm.findItemInGroup(status,
						MainCanvas.presenceForm.indexOf(900)))) {
				int statusIconId = statusEntry.iconId;
				IconSet statusIconSet =
					IconSet.forId(statusIconId);
				rightX -= (statusIconSet.width
					+ gap);
				statusIconSet.draw(g, rightX, iconY,
					statusIconId);
				gap = Math.max(
					gap,
					MenuScreen.iconGap);
			}
		}

		// draw status line
		if (showStatusLine && showDetails) {
			g.setFont(MenuScreen.smallFont);
			g.setColor(
				Theme.color(
					28));

			String statusText =
				usePresenceText
					? contact.getPresenceText()
					: contact.statusMessage;

			// Width left for the status line is the row width minus the text indent, minus the
			// avatar when shown.
			statusText =
				MXit.fitStatusLine(contact.name, statusText,
					(bounds.width
						- (posXForText - posX))
						- (hasAvatar
							? MenuScreen.avatarSize
							: 0),
					MenuScreen.smallFont);
			// Drawn at the bottom of the row; anchor 20 is Graphics.TOP | Graphics.LEFT.
			g.drawString(statusText,
				posXForText,
				rowY + rowHeight
					- MenuScreen.smallFontHeight
					- MenuScreen.smallFontMargin, 20);
			g.setFont(bounds.font);
		}

		// draw the text
		if (label != null) {
			g.setColor(previousColor);
			// A colour row (action 106) shows its colour in a box at the row's right end.
			if (payload instanceof Command && ((Command) payload).action == 106) {
				MXit.fillBox(g, color, posX + bounds.width - rowHeight, rowY + 1, rowHeight - 3, rowHeight - 3);
				MXit.outlineBox(g, 0x404040, posX + bounds.width - rowHeight, rowY + 1, rowHeight - 3, rowHeight - 3);
			}

			String textToDraw = label;

			// Text-input and drop-down rows get an outline box; drop-downs also get a filled,
			// outlined box at the right edge sized from altIconSet, so they need altIconId set
			// before drawing.
			if (getType() == 10
				|| isGroup()) {
				int textColor = g.getColor();

				g.setColor(Theme.color(
					5));
				g.drawRect(posXForIcon, rowY
					- bounds.marginTop,
					bounds.width - 1
						- (posXForIcon - posX),
					height - 1);

				if (isGroup()) {
					MXit.fillBox(g, 0xFFFFFF,
						(this.posX + bounds.width) - iconSize,
						rowY - bounds.marginTop,
						altIconSet.width - 1,
						height - 1);
					MXit.outlineBox(g, 0x404040,
						(this.posX + bounds.width) - iconSize,
						rowY - bounds.marginTop,
						altIconSet.width - 1,
						height - 1);
				}

				if (MXit.customTextInput && payload instanceof ContactScreen) {
					ContactScreen screen =
						(ContactScreen) payload;
					textToDraw = screen.getVisibleText();
					if (ContactScreen.activeBox != null) {
						ContactScreen.activeBox.indent =
							bounds.indent;
					}
					// ContactScreen sets changed when its text changes; clearing it here makes the
					// width remeasure once.
					if (screen.changed) {
						textWidth = Integer.MAX_VALUE;
						screen.changed = false;
					}
				} else {
					int inputFlags = 0;

					if (payload == null) {
						inputFlags = 0;
					} else if (payload instanceof ContactScreen) {
						if (MXit.customTextInput) {
							inputFlags =
								((ContactScreen) payload).getConstraints();
						}
					} else if (payload instanceof Screen2) {
						Screen2 screen =
							(Screen2) payload;
						TextBox textBox =
							(TextBox) screen.displayable;
						inputFlags = textBox.getConstraints();
					}
					// Password fields draw one '*' per character, and the cache is reset so the
					// masked string is measured.
					if ((inputFlags &
						TextField.PASSWORD) != 0) {
						textToDraw =
							MXit.padLeft("",
								textToDraw.length(),
								'*');
						textWidth = Integer.MAX_VALUE;
					}
				}

				g.setColor(textColor);
			}

			if (textWidth == Integer.MAX_VALUE) {
				textWidth =
					bounds.font.stringWidth(textToDraw);
			}

			int textRight = rightX + bounds.textPadding;
			boolean listMode =
				parent instanceof MenuScreen
					&& ((MenuScreen) parent).isListMode();

			// In list mode the clip width is the row's width; otherwise it runs from the text start to
			// rightX plus padding.
			textToDraw = MXit.clipText(textToDraw,
				textWidth, bounds.font,
				listMode ? width : textRight - posXForText);

			g.drawString(textToDraw,
				posXForText,
				rowY + textY,
				20);
		}
	}

	/**
	 * Rows other than types 10 and 14 use the default focus painting. With custom input this also
	 * places the ContactScreen over the row and pushes it.
	 */
	final void drawFocus(
		Graphics g,
		MenuScreen menuScreen,
		Bounds bounds) {
		if (10 != getType()
			&& !isGroup()) {
			bounds.paintDefault(g);
			return;
		}

		if (!isGroup()) {
			g.setColor(
				Theme.color(
					5));
		} else {
			g.setColor(menuScreen.panelColor(0,
				menuScreen.getPopupStyle()));
		}
		int frameX = (this.posX - 1);
		int frameWidth = bounds.width + 1;

		// Child rows shift the frame right and narrow it by the same indent.
		if (parent instanceof ListEntry) {
			frameX += MenuScreen.childIndent;
			frameWidth -= MenuScreen.childIndent;
		}

		if (!MXit.customTextInput
			|| !(payload instanceof ContactScreen)) {
			g.drawRect(frameX, bounds.top - 1, frameWidth, height + 1);
			return;
		}

		ContactScreen screen = (ContactScreen) payload;
		screen.setX(posX);
		// The ContactScreen is placed where the row is on screen, i.e. posY less the menu's scroll
		// offset.
		screen.setY(posY - menuScreen.scrollOffset);
		screen.setHeight(
			height);
		screen.setWidth(bounds.width);
		// Relayout happens only when the line count changed or layout is requested; activate then
		// sets the screen's parent and entry without pushing it.
		if (screen.getLastLineCount()
			!= screen.getLineCount()
			|| screen.needsLayout()) {
			screen.setLastLineCount(screen.getLineCount());
			activate();

			screen.layout(
				posX,
				posY - menuScreen.scrollOffset,
				bounds.width,
				height);
		}

		// Frame height follows the active entry's extent so multi-line input stays enclosed.
		g.drawRect(frameX, bounds.top - 1, frameWidth,
			ContactScreen.activeBox.extent + 1);
		Screen2 currentScreen =
			MainCanvas.peekScreen();

		if (currentScreen != screen) {
			// Not pushed while an overlay screen is on top, so a popup keeps the focus.
			if (!Screen2.isTransient(
				currentScreen.type)) {
				MainCanvas.instance.
					pushScreen(screen);
			}
		}

		// The translation stays on g after return, so whatever the caller draws next is shifted
		// down by the extra height of the wrapped input.
		if (screen.getLineCount() > 1) {
			g.translate(0,
				ContactScreen.activeBox.extent - height);
		}
	}

	public final void activate() {
		int type;
		switch (type = getType()) {
			case 1:
				if (null != payload) {
					Screen2 screen =
						(Screen2) payload;
					// Records the sub-screen's type and owner's screenId on the shared ACTIVATE command
					// before dispatching it.
					Command.ACTIVATE.targetType
						= screen.type;
					Command.ACTIVATE.screenId =
						screen.parent.screenId;
					Command.ACTIVATE.payload = screen;
					Command.dispatch(Command.ACTIVATE);
					return;
				}
				break;
			case 3:
			case 6:
				// Types 3 and 6 flip the arrow between 13 and 12 unless the icon is 16 or 17, then
				// fall through to issue a command.
				if (iconId != 16
					&& iconId != 17) {
					altIconId = (altIconId == 13)
						? 12
						: 13;
				}
				// fall through
			case 2: {
				// Type 2 issues its own command (DEFAULT when null); types 3 and 6 issue EMPTY.
				Command command =
					(2 == type
						? (Command) payload
						: Command.EMPTY);
				if (3 == type) {
					command = Command.EMPTY;
				}
				if (null == command) {
					command = Command.DEFAULT;
				}
				command.entry = this;
				Screen2 ownerScreen = null;

				if (this.parent instanceof Screen2) {
					ownerScreen = (Screen2) parent;
					// A type 27 parent forwards to its owner. Code 629 resets the parent's owner
					// to the main form. A kind 13 popup sends to the top screen with the popup
					// owner's selected item as target.
					if (ownerScreen.screenId == 27) {
						ownerScreen =
							ownerScreen.parent;
					} else if (this.code == 629) {
						ownerScreen.parent =
							MainCanvas.mainForm;
					} else if (ownerScreen.type == 13) {
						ownerScreen =
							MainCanvas.peekScreen();
						command.payload = ((MenuScreen)
							ownerScreen.parent).getSelectedItem();
						command.context = ownerScreen.parent;
					}
				} else if (parent instanceof ListEntry) {
					// A child row sends to its parent row's screen.
					ownerScreen =
						(Screen2) ((ListEntry) parent).parent;
				}

				if (null != ownerScreen) {
					ownerScreen.execute(command);
				}
				break;
			}
			case 4: {
				MenuScreen menu = null;

				// Toggle rows hand themselves to the enclosing menu, which is their parent or
				// their parent row's parent.
				if (parent instanceof ListEntry) {
					menu = (MenuScreen) ((ListEntry) parent).parent;
				} else {
					menu = (MenuScreen) parent;
				}

				menu.addBlankOption(this);
				menu.execute(Command.EMPTY);
				return;
			}
			case 10:
			case 11:
			case 12: {
				Screen2 screen =
					(Screen2) payload;
				Object owner = parent;

				// Skips any chain of parent rows to reach the first non-row owner.
				while (owner instanceof ListEntry) {
					owner =
						((ListEntry) owner).parent;
				}

				screen.setBackScreen(
					owner instanceof Screen2 ? (Screen2) owner : null);
				screen.data = this;

				// Custom-input rows are not pushed here; drawFocus pushes them once laid out.
				if ((MXit.customTextInput
					&& payload instanceof ContactScreen)) {
					break;
				}

				MainCanvas.instance.pushScreen(
					screen);
				return;
			}
			case 14:
				if (null != payload) {
					// Opens a kind 13 popup menu holding the same child row objects.
					MenuScreen selectScreen =
						new MenuScreen((Screen2) parent,
							"",
							13,
							127);
					Vector children =
						(Vector) payload;
					for (int i = 0; i < children.size(); i++) {
						selectScreen.addItem(
							(ListEntry) children.elementAt(i));
					}

					selectScreen.data = this;
					// Places the popup at the row's x and just below its top on screen, using the
					// popup's header extent as the offset.
					int itemY =
						selectScreen.getHeaderBounds().extent;
					selectScreen.originX =
						this.posX;
					selectScreen.originY =
						(this.posY + itemY)
							- ((MenuScreen) parent).scrollOffset;
					selectScreen.popupWidth = width;
					selectScreen.relayout();

					// If the popup would overrun the screen, it moves up by the overflow but never
					// above itemY. E.g. screen 320, scroll 0, header 20, itemY 20 gives room 280;
					// originY 250 with content 60 ends at 310, so originY drops by 30 to 220.
					if ((selectScreen.originY + selectScreen.contentHeight)
						> ((MainCanvas.canvasHeight - ((MenuScreen) parent).scrollOffset)
							- selectScreen.getHeaderBounds().extent)
							- itemY) {
						int availableHeight =
							((MainCanvas.canvasHeight - ((MenuScreen) parent).scrollOffset)
								- selectScreen.getHeaderBounds().extent)
								- itemY;
						selectScreen.originY
							-= ((selectScreen.originY + selectScreen.contentHeight)
								- availableHeight);
						selectScreen.originY = Math.max(itemY,
							selectScreen.originY);
						selectScreen.relayout();
					}
					MainCanvas.instance.pushScreen(
						selectScreen);
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Only type 14 rows with a Vector payload are searched; the first child with a matching id
	 * wins.
	 */
	public final ListEntry findById(int id) {
		int i;

		if (!isGroup()) {
			return null;
		}

		if (null == this.payload) {
			return null;
		}

		if (this.payload instanceof Vector) {
			Vector children =
				(Vector) this.payload;

			for (i = 0; i < children.size(); i++) {
				ListEntry entry =
					(ListEntry) children.elementAt(i);

				if (entry.id == id) {
					return entry;
				}
			}
		}

		return null;
	}

	/**
	 * Vector.elementAt throws for an index out of range; a successful pick is stored in selection.
	 */
	public final ListEntry selectIndex(int index) {
		ListEntry entry = null;

		if (!isGroup()) {
			return null;
		}

		if (null == this.payload) {
			return null;
		}

		if (this.payload instanceof Vector) {
			Vector children =
				(Vector) this.payload;

			entry =
				(ListEntry) children.elementAt(index);
			selection = entry;
		}

		return entry;
	}

	/**
	 * Matches by identity, not equals; a row not in the list returns null and leaves selection
	 * unchanged.
	 */
	public final ListEntry selectEntry(ListEntry entry) {
		ListEntry selected = null;

		if (!isGroup()) {
			return null;
		}

		if (null == payload) {
			return null;
		}

		if (payload instanceof Vector) {
			Vector children =
				(Vector) payload;

			for (int i = 0; i < children.size(); i++) {
				selected =
					(ListEntry) children.elementAt(i);

				if (selected == entry) {
					selection = selected;
					break;
				}

				selected = null;
			}
		}

		return selected;
	}

	public final ListEntry getSelected() {
		ListEntry selected = null;

		if (!isGroup()) {
			return null;
		}

		// With nothing selected the first child is reported, which throws on an empty list; a
		// non-row selection such as a Contact gives null.
		if (selection instanceof ListEntry) {
			selected =
				(ListEntry) selection;
		} else if (null == selection) {
			selected =
				(ListEntry) ((Vector) payload).
				firstElement();
		}

		return selected;
	}

	/**
	 * True when either the main or the alt icon set is blank.
	 */
	public final boolean isIconHidden() {
		if (!IconSet.forId(iconId).isBlank()
			&& !IconSet.forId(altIconId).isBlank()) {
			return false;
		}
		return true;
	}

	/**
	 * The address or text the row stands for: value when it is a string, else the text.
	 */
	public final String getValue() {
		return (value instanceof String) ? (String) value : getText();
	}

	public final void setStyle(int style) {
		this.style = style;
	}

	/**
	 * Makes the next draw measure the text again and asks for a redraw.
	 */
	public final void refresh() {
		textWidth = Integer.MAX_VALUE;
		MainCanvas.requestRedraw(8);
	}

	/**
	 * For a type 14 row, shows the chosen child's text and icon, since draw paints label while
	 * getText reports "".
	 */
	public final void layout() {
		if (!isGroup() || !(payload instanceof Vector)) {
			return;
		}
		ListEntry chosen =
			((Vector) payload).isEmpty() ? null : getSelected();
		setText(chosen == null ? "" : chosen.getText());
		iconId = (chosen == null) ? -1 : chosen.iconId;
	}
}
