/*
 * Draws the messenger's one full-screen canvas: a header bar, a content area holding one current
 * screen (login form, contact list, chat, log, about or a plain text panel), a softkey bar, and an
 * optional popup menu drawn on top. Key presses are routed by the connection state either to the
 * popup menu, to canvas-level actions such as opening menus, or to the current screen. Screens,
 * the menu and the connect animation report changes through listener objects that set dirty flags
 * and call repaint, and paint redraws only the flagged regions unless fullRedraw forces all of
 * them. Text entry switches the display to a TextBox, and textBoxMode tells commandAction what to
 * send the text as before the canvas is shown again. Session callbacks such as signInFinished,
 * showMessage and showDisconnected move the state and switch screens.
 */
package com.torrelin.ymess;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * MainCanvas class manages the main interface and user inputs.
 * 
 * This is an extended {@link Canvas} with main interface layout and buttons,
 * user inputs management and message receivers.
 */
public final class MainCanvas
    extends Canvas
    implements CommandListener {

    /**
     * Not connected: the login form, log and About are reachable, and the options key offers only
     * About.
     */
    private final static int STATE_NONE = 0;

    /**
     * While connecting every key is ignored and paint shows the animation instead of the current
     * screen.
     */
    private final static int STATE_CONNECTING = 1;

    /**
     * Set when sign-in fails or the credentials are null; only key code -7 leaves it, returning to
     * the login form.
     */
    private final static int STATE_AUTH_ERROR = 2;

    /**
     * Signed in: the options key builds the full context menu and the right key opens the window
     * menu.
     */
    private final static int STATE_CONNECTED = 3;

    /**
     * Created in the constructor so that log() collects messages from the start; shown with the
     * star key.
     */
    public LogPanel logPanel;

    /**
     * Started by signIn and stopped by signInFinished; each frame marks the content dirty so paint
     * draws the next frame.
     */
    public ConnectAnimation connectAnimation;

    /**
     * Built lazily by showLogin and kept across sign-outs, so the form keeps its values; it is
     * prefilled from AccountSettings only when first built.
     */
    public LoginForm loginPanel;

    /**
     * Callbacks the login form uses to start sign-in and ask for repaints; created once and
     * reused.
     */
    public LoginFormHost loginAction;

    /**
     * Built lazily by showContactList; logOut sets it to null so the next sign-in builds a fresh
     * list.
     */
    public ItemListView contactList;

    public ItemListener contactListListener;

    /**
     * Maps each Buddy object to its one ChatPanel; openChat, showMessage and showOutgoingMessage
     * reuse an existing entry, and the window menu and updateUnread walk it.
     */
    public Hashtable chatPanels;

    /**
     * Listener for {@link Menu} interface.
     */
    public MenuListener menuListener;

    /**
     * TextPanel object listener.
     */
    public TextPanelListener screenListener;

    /**
     * Current context menu displayed on this canvas, may be null.
     */
    public Menu popupMenu;

    /**
     * The form object that is currently displayed on this canvas.
     */
    public LoginFormView currentScreen;

    /**
     * Pre-rendered bar background, drawn both as the header at the top and as the softkey bar at
     * the bottom.
     */
    public Image softKeyBar;

    /**
     * Highlight drawn behind the right softkey label while any chat panel has unread text.
     */
    public Image windowKeyImage;

    /**
     * Screen width in pixels.
     */
    public int width;

    /**
     * Screen height in pixels.
     */
    public int height;

    /**
     * Height of the Softkey and header faders in pixels.
     */
    public int softKeyHeight;

    /**
     * Vertical offset that centres title-font text within a bar of softKeyHeight.
     */
    public int titleY;

    /**
     * Vertical offset that centres the online icon within a bar of softKeyHeight.
     */
    public int softKeyY;

    /**
     * Holds one of the STATE_ constants; keyPressed, paint and the softkey labels all branch on
     * it.
     */
    public int state;

    /**
     * Makes the next paint redraw every region; paint clears it at its end.
     */
    public boolean fullRedraw;

    /**
     * Each of the three region flags is cleared by paint as soon as it redraws that region.
     */
    public boolean headerDirty;

    public boolean contentDirty;

    public boolean softKeysDirty;

    /**
     * Cached result of updateUnread; the softkey bar is repainted only when it changes.
     */
    public boolean hasUnread;

    /**
     * Tells commandAction what the TextBox text means: 1 chat message, 2 group message, 4 or 5
     * status message.
     */
    public int textBoxMode;

    public TextBox textBox;

    /**
     * Target group for a textBoxMode 2 message, stored by showGroupMessage.
     */
    public BuddyGroup group;

    /**
     * Screen to return to when the right softkey closes About or the log in the connected state.
     */
    public LoginFormView previousScreen;

    /**
     * Constructs MainCanvas object, initiate screen size, and the logging
     * system.
     */
    public MainCanvas() {
        super();
        // Full-screen mode is set before the size is read so width and height cover the whole
        // display.
        setFullScreenMode(true);

        width = getWidth();
        height = getHeight();
        currentScreen = null;
        popupMenu = null;
        state = STATE_NONE;

        // Closes the popup menu and turns its choices into canvas actions.
        menuListener = new MenuListener() {
            public final void onRedraw(boolean fullRedraw) {
                // A full redraw repaints every region behind the menu; otherwise only a repaint is
                // asked for, and the dirty flags decide what is drawn.
                if (fullRedraw) {
                    requestRedraw();
                } else {
                    repaint();
                }
            }

            public final boolean onClose() {
                // Returning true accepts the close; focus goes back to the screen under the menu.
                popupMenu = null;
                currentScreen.setFocused(true);
                requestRedraw();
                return true;
            }

            // Dispatches on item.action; whatever happens, including a null item, the menu is
            // closed and the screen refocused below the switch.
            public final void onAction(MenuItem item) {
                if (item != null) {
                    switch (item.action) {
                        case 3: // Exit
                            YMess.getMidlet().notifyDestroyed();
                            break;
                        case 0: // About
                            // previousScreen is saved so the right softkey can return here; a new
                            // AboutPanel is built each time.
                            previousScreen = currentScreen;
                            currentScreen = new AboutPanel(width, height - (softKeyHeight * 2));
                            headerDirty = true;
                            break;
                        case 2: // Sign Out
                            logOut();
                            break;
                        case 100: // Contact List
                            showContactList();
                            break;
                        case 600: // Hide/Show Offline Contacts
                            // Only flips the flag on the list; the item label is rebuilt from
                            // showOffline the next time the menu opens.
                            contactList.setShowOffline(!contactList.showOffline);
                            break;
                        case 24: // Send Message
                            showTextBox();
                            break;
                        case 20: // Chat, from the options menu
                            // Action 20 checks the data type, while 101 casts directly because the
                            // window menu always stores the panel's buddy in data.
                            if (item.data instanceof Buddy) {
                                openChat((Buddy)item.data);
                            }
                            break;
                        case 101: // Chat, from the window menu
                            openChat((Buddy)item.data);
                            break;
                        case 200: // Change Status
                            // The status items carry the status name as data, the same string as
                            // their label, e.g. "Out to lunch".
                            YMess.getSessionListener().setStatus((String)item.data);
                            break;
                        case 201: // Custom
                            showStatusMessage(false);
                            break;
                        case 202: // Custom busy
                            showStatusMessage(true);
                            break;
                        case 26: // Close Chat Window
                            if (item.data instanceof ChatPanel) {
                                // Removing by the panel's buddy means a later openChat builds a
                                // new panel with a fresh status line.
                                chatPanels.remove(((ChatPanel)item.data).buddy);
                                showContactList();
                            }
                            break;
                        case 28: // Send Message To Group
                            showGroupMessage((BuddyGroup)item.data);
                            break;
                        default:
                            break;
                    }
                }

                // Runs after every action; for About or Chat it focuses the screen that was just
                // made current.
                popupMenu = null;
                currentScreen.setFocused(true);
                requestRedraw();
            }
        };

        // Shared by TextPanels made for sign-in errors; it repaints only while such a panel with
        // this listener is on screen.
        screenListener = new TextPanelListener() {
            public final void refreshIfCurrent() {
                if (currentScreen instanceof TextPanel && ((TextPanel)currentScreen).listener == this) {
                    contentDirty = true;
                    repaint();
                }
            }
        };

        // Each animation frame marks the content dirty and repaints, so paint draws
        // connectAnimation.currentFrame().
        connectAnimation = new ConnectAnimation(Theme.connectingFrames, 200, new ConnectAnimation.Callback() {
            public final void onFrame() {
                contentDirty = true;
                repaint();
            }
        });

        chatPanels = new Hashtable();
        hasUnread = false;

        // Must run before the log panel is built, since softKeyHeight sizes the content area
        // below.
        buildSoftKeyImages();

        // logging system
        logPanel = new LogPanel(width, height - 2 * softKeyHeight);
        // The log panel is its own listener, so it repaints the canvas only while it is the
        // current screen.
        logPanel.listener = logPanel;
    }

    /**
     * Forces paint to redraw header, content, softkeys and the current screen in full.
     */
    private void requestRedraw() {
        fullRedraw = true;
        repaint();
    }

    /**
     * Measures the bars and renders the bar background and the window-key highlight from bundled
     * images.
     */
    private void buildSoftKeyImages() {
        // Bar height is the taller of the title font and the online icon, each with vertical
        // padding on both sides. E.g. font 14, icon 16, padding 3 give max(20, 22) = 22.
        softKeyHeight = Theme.titleFont.getHeight() + Theme.verticalPadding * 2;
        if (Theme.onlineIcon.getHeight() + Theme.verticalPadding * 2 > softKeyHeight) {
            softKeyHeight = Theme.onlineIcon.getHeight() + Theme.verticalPadding * 2;
        }

        // Centring offsets; with the numbers above titleY = (22 - 14) / 2 = 4 and softKeyY = (22 -
        // 16) / 2 = 3.
        titleY = (softKeyHeight - Theme.titleFont.getHeight()) / 2;
        softKeyY = (softKeyHeight - Theme.onlineIcon.getHeight()) / 2;

        try {
            // create the background
            softKeyBar = Image.createImage(width, softKeyHeight);
            int i;
            Image srcImage = Image.createImage("/images/soft.png");
            Graphics g = softKeyBar.getGraphics();
            int[] c = new int[1];
            // Reads the bottom-right pixel of the tile and fills the whole bar with that colour,
            // so any part the tile does not cover matches its edge.
            srcImage.getRGB(c, 0, 1, srcImage.getWidth() - 1, srcImage
                .getHeight() -
                1, 1, 1);
            g.setColor(c[0]);
            g.fillRect(0, 0, width, softKeyHeight);
            // One extra tile covers the remainder; e.g. width 176 and a 10-pixel tile give 18
            // tiles spanning 180 pixels.
            int loop = softKeyBar.getWidth() / srcImage.getWidth() + 1;
            for (i = 0; i < loop; i++) {
                g.drawImage(srcImage, i * srcImage.getWidth(), 0,
                    Graphics.LEFT | Graphics.TOP);
            }

            srcImage = Image.createImage("/images/soft_hi.png");
            Image srcImage2 = Image.createImage("/images/soft_hi_left.png");
            // Highlight width is the width of the word "Window" plus three margins plus the
            // left-cap image width.
            int w = Theme.titleFont.charsWidth("Window".toCharArray(), 0, "Window"
                .length()) +
                Theme.horizontalMargin * 3 + srcImage2.getWidth();

            // create the background
            windowKeyImage = Image.createImage(w, softKeyHeight);
            g = windowKeyImage.getGraphics();
            c = new int[1];
            srcImage.getRGB(c, 0, 1, srcImage.getWidth() - 1, srcImage
                .getHeight() -
                1, 1, 1);
            g.setColor(c[0]);
            g.fillRect(0, 0, w, softKeyHeight);
            // The left cap is drawn at x 0 and the middle tile is repeated from the cap's width
            // until w is covered.
            loop = srcImage2.getWidth();
            g.drawImage(srcImage2, 0, 0, Graphics.LEFT | Graphics.TOP);
            for (i = loop; i < w; i += srcImage.getWidth()) {
                g.drawImage(srcImage, i, 0, Graphics.LEFT | Graphics.TOP);
            }
        } catch (IOException e) {
            // The error is only printed; construction goes on with whatever images were created
            // before the failure.
            System.out
                .println("ERROR: Unable to load softkey background image!");
        }
    }

    /**
     * Makes the login form current, building it and its host on first use; connect is true only
     * from show().
     */
    private void showLogin(boolean connect) {
        if (loginPanel == null) {
            if (loginAction == null) {
                loginAction = new LoginFormHost() {
                    public final void signIn() {
                        // Reads the credentials the form holds when the user signs in, not those
                        // loaded at construction.
                        String username = loginPanel.username;
                        String password = loginPanel.password;

                        // Null credentials show an error text panel in STATE_AUTH_ERROR instead of
                        // contacting the session.
                        if (username == null || password == null) {
                            state = STATE_AUTH_ERROR;
                            TextPanel textPanel = new TextPanel(width, height - 2 * softKeyHeight);
                            textPanel.listener = screenListener;
                            textPanel.appendHtml("Username and/or password cannot be empty.");
                            currentScreen = textPanel;
                        } else {
                            // save the information
                            AccountSettings settings = YMess.getAccountSettings();
                            // All form values are copied into the account settings and saved
                            // before the session is asked to sign in.
                            settings.signInInvisible = loginPanel.signInInvisible;
                            settings.signInAutomatically = loginPanel.signInAutomatically;
                            settings.rememberAccount = loginPanel.rememberAccount;
                            settings.username = loginPanel.username;
                            settings.password = loginPanel.password;
                            settings.save();

                            // The state is set to STATE_CONNECTING before the login call. From
                            // then on keyPressed ignores every key and paint draws the animation
                            // until signInFinished changes the state.
                            state = STATE_CONNECTING;
                            connectAnimation.start();
                            currentScreen.setFocused(false);
                            // The invisible status is set before signIn is called.
                            if (loginPanel.signInInvisible) {
                                YMess.getSessionListener().setStatus("Invisible");
                            }
                            YMess.getSessionListener().signIn(username, password);
                        }
                        // request redraw immediately
                        requestRedraw();
                    }

                    public final void requestRepaint() {
                        // Form changes repaint the content only while the login form is the
                        // current screen.
                        if (currentScreen == loginPanel) {
                            // current screen is login panel, refresh the screen
                            contentDirty = true;
                            repaint();
                        }
                    }
                };
            }
            // The form gets the content area between the two bars: full width, height minus both
            // bar heights.
            loginPanel = new LoginForm(loginAction, width, height - 2 * softKeyHeight);
            AccountSettings settings = YMess.getAccountSettings();
            loginPanel.username = settings.username;
            loginPanel.password = settings.password;
            loginPanel.rememberAccount = settings.rememberAccount;
            loginPanel.signInAutomatically = settings.signInAutomatically;
            loginPanel.signInInvisible = settings.signInInvisible;
        }

        currentScreen = loginPanel;

        // Only show() passes true; logOut passes false, so signing out never starts an automatic
        // sign-in at once.
        if (connect && loginPanel.signInAutomatically) {
            loginAction.signIn();
        } else {
            loginPanel.setFocused(true);
            requestRedraw();
        }
    }

    /**
     * Makes the contact list current, building it and its listener on first use.
     */
    private void showContactList() {
        if (contactList == null) {
            if (contactListListener == null) {
                contactListListener = new ItemListener() {
                    public final void onItemSelected(Object item) {
                        // Selecting a buddy opens its chat; selecting a group opens the group
                        // message box.
                        if (item instanceof Buddy) {
                            openChat((Buddy)item);
                        } else if (item instanceof BuddyGroup) {
                            showGroupMessage((BuddyGroup)item);
                        }
                    }

                    public final void requestRedraw() {
                        // List changes repaint only while the list is the current screen.
                        if (currentScreen == contactList) {
                            contentDirty = true;
                            repaint();
                        }
                    }
                };
            }

            contactList = new ItemListView(contactListListener, width, height - 2 * softKeyHeight);
        }
        // Focus is set on the field directly, then the list becomes current and the canvas is
        // fully redrawn.
        contactList.focused = true;
        currentScreen = contactList;
        requestRedraw();
    }

    /**
     * Shows the buddy's chat panel, creating and registering it on first use with one grey status
     * line.
     */
    private void openChat(Buddy buddy) {
        ChatPanel chatPanel = (ChatPanel)chatPanels.get(buddy);

        if (chatPanel == null) {
            chatPanel = new ChatPanel(buddy, width, height - 2 * softKeyHeight);
            chatPanel.listener = chatPanel;
            chatPanels.put(buddy, chatPanel);

            // The opening line depends on the buddy: online with no status message, online with
            // one, or offline.
            if (buddy.online) {
                if (buddy.statusMessage == null) {
                    chatPanel.appendHtml("<font color=\"#777777\"><b>" +
                        buddy.name + "</b>" + " is online." + "</font>");
                } else {
                    chatPanel.appendHtml("<font color=\"#777777\"><b>" +
                        buddy.name + "</b>'s status is \"" + buddy.statusMessage + "\"</font>");
                }
            } else {
                chatPanel
                    .appendHtml("<font color=\"#777777\"><b>" + buddy.name +
                        "</b>" +
                        " is offline and will receive your messages when signed in." +
                        "</font>");
            }
        }

        // Appending the opening line to a panel that is not yet current marks it unread in
        // ChatPanel.appendHtml, so the flag is cleared here and the canvas flag recomputed.
        chatPanel.unread = false;
        updateUnread();
        chatPanel.setFocused(true);
        currentScreen = chatPanel;
        requestRedraw();
    }

    /**
     * Sets hasUnread if any chat panel is unread, stopping at the first found.
     */
    private void updateUnread() {
        boolean hasAny = false;
        Enumeration chatPanelsElement = chatPanels.elements();
        while (chatPanelsElement.hasMoreElements()) {
            ChatPanel panel = (ChatPanel)chatPanelsElement.nextElement();
            if (panel.unread) {
                hasAny = true;
                break;
            }
        }

        // Repaints only on a change, e.g. a second unread panel leaves hasUnread true and causes
        // no repaint.
        if (hasUnread != hasAny) {
            hasUnread = hasAny;
            softKeysDirty = true;
            repaint();
        }
    }

    private void showTextBox() {
        // Each call builds a new empty TextBox with OK and Cancel; commandAction reads textBoxMode
        // to send the text as a chat message.
        textBoxMode = 1;
        // The text box takes at most 1024 characters of any kind.
        textBox = new TextBox("Send Message", "", 1024, TextField.ANY);
        textBox.addCommand(new Command("OK", Command.OK, 1));
        textBox.addCommand(new Command("Cancel", Command.CANCEL, 2));
        textBox.setCommandListener(this);
        Display.getDisplay(YMess.getMidlet()).setCurrent(textBox);
    }

    private void showGroupMessage(BuddyGroup group) {
        // The group is stored for commandAction, which sends the text to each of its buddies in
        // mode 2.
        this.group = group;
        textBoxMode = 2;
        textBox = new TextBox("Send Message To Group", "", 1024, TextField.ANY);
        textBox.addCommand(new Command("OK", Command.OK, 1));
        textBox.addCommand(new Command("Cancel", Command.CANCEL, 2));
        textBox.setCommandListener(this);
        Display.getDisplay(YMess.getMidlet()).setCurrent(textBox);
    }

    private void showStatusMessage(boolean busy) {
        // busy true selects mode 4, false selects mode 5; commandAction passes false or true
        // respectively to sendPresence.
        if (busy) {
            textBoxMode = 4;
        } else {
            textBoxMode = 5;
        }

        textBox = new TextBox("Status Message", "", 1024, TextField.ANY);
        textBox.addCommand(new Command("OK", Command.OK, 1));
        textBox.addCommand(new Command("Cancel", Command.CANCEL, 2));
        textBox.setCommandListener(this);
        Display.getDisplay(YMess.getMidlet()).setCurrent(textBox);
    }

    /**
     * Drops the contact list and every chat panel and resets the state before the session signs
     * out, then shows the login form without auto sign-in.
     */
    private void logOut() {
        contactList = null;
        chatPanels.clear();
        state = STATE_NONE;
        YMess.getSessionListener().signOut();
        showLogin(false);
    }

    // /////////////////////////////////////////////////////////////////////////
    // SUPERCLASS Canvas
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Display the canvas and set it as current.
     */
    public final void show() {
        // showLogin runs before the canvas becomes current, so currentScreen is set before the
        // first paint uses it.
        showLogin(true);
        Display.getDisplay(YMess.getMidlet()).setCurrent(this);
    }

    public final void keyPressed(int keyCode) {
        // The game action is computed once and passed to the screen or, with the raw code, to the
        // menu.
        int gameKey = getGameAction(keyCode);
        switch (this.state) {
            case STATE_CONNECTING:
                break;
            case STATE_AUTH_ERROR:
                // Only key code -7 leaves the error: the state returns to STATE_NONE and the login
                // form is refocused.
                switch (keyCode) {
                    case -7:
                        this.state = STATE_NONE;
                        currentScreen = loginPanel;
                        currentScreen.setFocused(true);
                        requestRedraw();
                        break;
                }
                break;
            case STATE_NONE:
                switch (keyCode) {
                    case Canvas.KEY_STAR:
                        showLog();
                        break;
                    // Key code -6 toggles the menu; when not connected the menu holds only About.
                    case -6:
                        if (popupMenu == null) {
                            Vector items = new Vector();
                            items.addElement(new MenuItem(0, null, "About", null, false, null));
                            popupMenu = new Menu(menuListener, items);
                            // This menu and the connected options menu use the same layout; the
                            // window menu differs only in its first argument, width instead of 0.
                            popupMenu.layout(
                                0,
                                height - softKeyHeight + 1,
                                0,
                                0,
                                width,
                                height - softKeyHeight + 1);
                            currentScreen.setFocused(false);
                        } else {
                            popupMenu = null;
                            currentScreen.setFocused(true);
                        }
                        requestRedraw();
                        break;
                    // Key code -7 closes an open menu; with none open it exits from the login
                    // form, and from any other screen returns to the login form.
                    case -7:
                        if (popupMenu == null) {
                            if (currentScreen instanceof LoginForm) {
                                YMess.exit();
                            } else {
                                showLogin(false);
                            }
                        } else {
                            popupMenu = null;
                            currentScreen.setFocused(true);
                        }
                        requestRedraw();
                        break;
                    default:
                        // Other keys go to the menu if open, otherwise the game action goes to the
                        // current screen and the content is marked dirty.
                        if (popupMenu == null) {
                            currentScreen.handleKey(gameKey);
                            contentDirty = true;
                        } else {
                            popupMenu.handleKey(keyCode, gameKey);
                        }
                        break;
                }
                break;
            case STATE_CONNECTED:
                switch (keyCode) {
                    case Canvas.KEY_STAR:
                        showLog();
                        break;
                    // Builds the options menu for the current screen; About and the log get an
                    // empty item list.
                    case -6:
                        if (popupMenu == null) {
                            Vector items = new Vector();

                            if (currentScreen instanceof AboutPanel || currentScreen instanceof LogPanel) {
                                // no options
                            } else {
                                if (currentScreen instanceof ItemListView) {
                                    ItemListView list = (ItemListView)currentScreen;

                                    // The contact-list menu starts with entries for the selected
                                    // item: a group message for a group, chat and delete for a
                                    // buddy, nothing when nothing is selected.
                                    Object item = list.getSelectedItem();
                                    Vector groups = YMess.getBuddyList().groups;

                                    if (item != null) {
                                        if (item instanceof BuddyGroup) {
                                            BuddyGroup group = (BuddyGroup)item;
                                            items.addElement(new MenuItem(28, group, "Send Message To Group", null, false, null));
                                        } else if (item instanceof Buddy) {
                                            Buddy buddy = (Buddy)item;
                                            items.addElement(new MenuItem(20, buddy, "Chat " + buddy.name, null, false, null));
                                            items.addElement(new MenuItem(21, buddy, "Delete " + buddy.name, null, false, null));
                                        }
                                    }

                                    // The "Add New Contact To" submenu lists one entry per group
                                    // and is added only when groups exist.
                                    if (groups != null && groups.size() > 0) {
                                        Vector groupItems = new Vector();
                                        Enumeration groupsEnum = groups.elements();
                                        while (groupsEnum.hasMoreElements()) {
                                            BuddyGroup group = (BuddyGroup)groupsEnum.nextElement();
                                            groupItems.addElement(new MenuItem(13, null, group.name, null, false, null));
                                        }

                                        items.addElement(new MenuItem(13, null, "Add New Contact To", null, false, groupItems));
                                    }

                                    // The label reflects the current showOffline flag, so it reads
                                    // "Hide" while offline contacts are shown.
                                    items.addElement(new MenuItem(600, null, contactList.showOffline ? "Hide Offline Contacts" : "Show Offline Contacts", null, false, null));

                                } else if (currentScreen instanceof ChatPanel) {
                                    items.addElement(new MenuItem(24, null, "Send Message", null, false, null));
                                    items.addElement(new MenuItem(25, null, "Send BUZZ", null, false, null));
                                    items.addElement(new MenuItem(26, currentScreen, "Close Chat Window", null, false, null));
                                }

                                // Status submenu: action 200 carries the status name as data,
                                // while 201 and 202 open a TextBox for a custom status message.
                                Vector statusMenu = new Vector();
                                statusMenu.addElement(new MenuItem(200, "Available", "Available", Theme.availableIcon, false, null));
                                statusMenu.addElement(new MenuItem(200, "Busy", "Busy", Theme.busyIcon, false, null));
                                statusMenu.addElement(new MenuItem(200, "Be right back", "Be right back", Theme.busyIcon, false, null));
                                statusMenu.addElement(new MenuItem(200, "Not at desk", "Not at desk", Theme.busyIcon, false, null));
                                statusMenu.addElement(new MenuItem(200, "Not at home", "Not at home", Theme.busyIcon, false, null));
                                statusMenu.addElement(new MenuItem(200, "Not in office", "Not in office", Theme.busyIcon, false, null));
                                statusMenu.addElement(new MenuItem(200, "On the phone", "On the phone", Theme.busyIcon, false, null));
                                statusMenu.addElement(new MenuItem(200, "On vacation", "On vacation", Theme.busyIcon, false, null));
                                statusMenu.addElement(new MenuItem(200, "Out to lunch", "Out to lunch", Theme.busyIcon, false, null));
                                statusMenu.addElement(new MenuItem(200, "Stepped out", "Stepped out", Theme.busyIcon, false, null));
                                statusMenu.addElement(new MenuItem(200, "Invisible", "Invisible", Theme.invisibleIcon, false, null));
                                statusMenu.addElement(new MenuItem(201, null, "Custom", Theme.availableIcon, false, null));
                                statusMenu.addElement(new MenuItem(202, null, "Custom busy", Theme.busyIcon, false, null));
                                items.addElement(new MenuItem(200, null, "Change Status", null, false, statusMenu));

                                // Sign Out, About and Exit follow the status submenu on the
                                // contact list and chat screens.
                                items.addElement(new MenuItem(2, null, "Sign Out", null, false, null));
                                items.addElement(new MenuItem(0, null, "About", null, false, null));
                                items.addElement(new MenuItem(3, null, "Exit", null, false, null));
                            }

                            popupMenu = new Menu(menuListener, items);
                            popupMenu.layout(
                                0,
                                height - softKeyHeight + 1,
                                0,
                                0,
                                width,
                                height - softKeyHeight + 1);
                            currentScreen.setFocused(false);
                        } else {
                            popupMenu = null;
                            currentScreen.setFocused(true);
                        }
                        requestRedraw();
                        break;
                    // Key code -7 closes an open menu; otherwise it exits from the login form,
                    // returns from About or the log to previousScreen, or opens the window menu.
                    case -7:
                        if (popupMenu == null) {
                            if (currentScreen instanceof LoginForm) {
                                YMess.getMidlet().notifyDestroyed();
                            } else if (currentScreen instanceof AboutPanel || currentScreen instanceof LogPanel) {
                                currentScreen = previousScreen;
                                currentScreen.setFocused(true);
                            } else {
                                Vector items = new Vector();
                                items.addElement(new MenuItem(100, null, "Contact List", null, false, null));

                                // One window entry per open chat, with its unread flag passed to
                                // the item; Hashtable gives no fixed order, so entries may appear
                                // in any order.
                                Enumeration chatPanelsElement = chatPanels.elements();
                                while (chatPanelsElement.hasMoreElements()) {
                                    ChatPanel chatPanel = (ChatPanel)chatPanelsElement.nextElement();
                                    items.addElement(new MenuItem(101, chatPanel.buddy, "Chat " + chatPanel.buddy.name, null, chatPanel.unread, null));
                                }

                                popupMenu = new Menu(menuListener, items);
                                popupMenu.layout(
                                    width,
                                    height - softKeyHeight + 1,
                                    0,
                                    0,
                                    width,
                                    height - softKeyHeight + 1);
                                currentScreen.setFocused(false);
                            }
                        } else {
                            popupMenu = null;
                            currentScreen.setFocused(true);
                        }
                        requestRedraw();
                        break;
                    default:
                        if (popupMenu == null) {
                            if (currentScreen instanceof ChatPanel) {
                                // In a chat FIRE opens the compose box instead of reaching the
                                // panel; the break leaves the inner switch.
                                if (gameKey == Canvas.FIRE) {
                                    showTextBox();
                                    break;
                                }

                                currentScreen.handleKey(gameKey);
                                contentDirty = true;
                            } else {
                                currentScreen.handleKey(gameKey);
                                contentDirty = true;
                            }
                        } else {
                            popupMenu.handleKey(keyCode, gameKey);
                        }
                        break;
                }
                break;
        }
    }

    public final void keyRepeated(int keyCode) {
        // A held key acts as repeated presses, softkeys included, so holding key code -6 toggles
        // the menu repeatedly.
        keyPressed(keyCode);
    }

    public final void showNotify() {
        // Set before the canvas comes back, e.g. after commandAction, so the first paint redraws
        // every region.
        fullRedraw = true;
        super.showNotify();
    }

    public final void paint(Graphics g) {
        if (fullRedraw) {
            // A full redraw raises every region flag and tells the current screen to redraw itself
            // completely.
            currentScreen.setNeedsRedraw(true);
            contentDirty = true;
            softKeysDirty = true;
            headerDirty = true;
        }

        // main content

        if (contentDirty) {
            contentDirty = false;
            // Content is clipped to the area between the two bars: y from softKeyHeight, height
            // minus twice the bar height.
            g.setClip(0, softKeyHeight, width, height - 2 * softKeyHeight);
            switch (state) {
                case STATE_CONNECTING:
                    g.setColor(Theme.backgroundColor);
                    g.fillRect(0, softKeyHeight, width, height - 2 * softKeyHeight);
                    g.setColor(Theme.textColor);
                    g.setFont(Theme.textFont);
                    String connecting = "Connecting...";
                    // The text plus animation block is centred. E.g. height 208, bar 22, frame 32,
                    // font 14: th 28, y = 22 + (164 - 60) / 2 = 74, frame drawn at y 102.
                    int th = Theme.textFont.getHeight() * 2;
                    int y = softKeyHeight + (height - 2 * softKeyHeight - (Theme.connectingFrames[0].getHeight() + th)) / 2;
                    g.drawString(connecting, (width - Theme.textFont.charsWidth(connecting.toCharArray(), 0, connecting.length())) / 2, y, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(connectAnimation.currentFrame(), (width - Theme.connectingFrames[0].getWidth()) / 2, y + th, Graphics.LEFT | Graphics.TOP);
                    break;
                case STATE_AUTH_ERROR:
                case STATE_NONE:
                    currentScreen.paint(g, 0, softKeyHeight, width, height - 2 * softKeyHeight);
                    if (popupMenu != null) {
                        // Content drawing may cover the menu, so the menu is marked dirty to be
                        // drawn again below.
                        popupMenu.setDirty(true);
                    }
                    break;
                case STATE_CONNECTED:
                    currentScreen.paint(g, 0, softKeyHeight, width, height - 2 * softKeyHeight);
                    if (popupMenu != null) {
                        popupMenu.setDirty(true);
                    }
                    break;
            }
        }

        // The clip is reset so the header, softkeys and menu can draw outside the content area.
        g.setClip(0, 0, width, height);

        // header

        if (headerDirty) {
            headerDirty = false;
            g.drawImage(softKeyBar, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.setColor(Theme.titleColor);
            g.setFont(Theme.titleFont);

            // The title depends on the screen type; the error TextPanel matches none of these
            // types and falls through to the state check.
            if (currentScreen instanceof LogPanel) {
                g.drawString("Log", Theme.horizontalMargin, titleY, Graphics.LEFT | Graphics.TOP);
            } else if (currentScreen instanceof AboutPanel) {
                g.drawString("About", Theme.horizontalMargin, titleY, Graphics.LEFT | Graphics.TOP);
            } else if (currentScreen instanceof LoginForm) {
                g.drawString("Sign In", Theme.horizontalMargin, titleY, Graphics.LEFT | Graphics.TOP);
            } else if (currentScreen instanceof ItemListView) {
                g.drawString("Contact List", Theme.horizontalMargin, titleY, Graphics.LEFT | Graphics.TOP);
            } else if (currentScreen instanceof ChatPanel) {
                ChatPanel chatPanel = (ChatPanel)currentScreen;
                Image buddyIcon;
                // Chats show an online or offline icon, with a busy or idle badge aligned to the
                // icon's bottom edge and the buddy name to the right.
                if (chatPanel.buddy.online) {
                    buddyIcon = Theme.onlineIcon;
                } else {
                    buddyIcon = Theme.offlineIcon;
                }
                g.drawImage(buddyIcon, Theme.horizontalMargin, softKeyY, Graphics.LEFT | Graphics.TOP);

                if (chatPanel.buddy.away) {
                    g.drawImage(Theme.busyIcon, Theme.horizontalMargin, softKeyY + buddyIcon.getHeight() - Theme.busyIcon.getHeight(), Graphics.LEFT | Graphics.TOP);
                } else if (chatPanel.buddy.idle) {
                    g.drawImage(Theme.idleIcon, Theme.horizontalMargin, softKeyY + buddyIcon.getHeight() - Theme.idleIcon.getHeight(), Graphics.LEFT | Graphics.TOP);
                }

                g.setColor(Theme.titleColor);
                g.setFont(Theme.titleFont);
                g.drawString(chatPanel.buddy.name, Theme.horizontalMargin + buddyIcon.getWidth() + Theme.iconSpacing, titleY, Graphics.LEFT | Graphics.TOP);
            } else if (state == STATE_AUTH_ERROR) {
                g.drawString("Sign In", Theme.horizontalMargin, titleY, Graphics.LEFT | Graphics.TOP);
            }
        }

        // softkeys

        if (softKeysDirty) {
            softKeysDirty = false;
            g.drawImage(softKeyBar, 0, height - softKeyHeight, Graphics.LEFT | Graphics.TOP);
            g.setColor(Theme.titleColor);
            g.setFont(Theme.titleFont);
            String leftKey = null;
            String rightKey = null;
            // Labels depend on state and screen; STATE_NONE and STATE_CONNECTED use the same
            // mapping.
            switch (state) {
                case STATE_NONE:
                    if (currentScreen instanceof ItemListView || currentScreen instanceof ChatPanel) {
                        leftKey = "Options";
                        rightKey = "Window";
                    } else if (currentScreen instanceof LoginForm) {
                        leftKey = "Options";
                        rightKey = "Exit";
                    } else if (currentScreen instanceof AboutPanel || currentScreen instanceof LogPanel) {
                        rightKey = "OK";
                    }
                    break;
                case STATE_AUTH_ERROR:
                    rightKey = "OK";
                    break;
                case STATE_CONNECTING:
                    rightKey = "Cancel";
                    break;
                case STATE_CONNECTED:
                    if (currentScreen instanceof ItemListView || currentScreen instanceof ChatPanel) {
                        leftKey = "Options";
                        rightKey = "Window";
                    } else if (currentScreen instanceof LoginForm) {
                        leftKey = "Options";
                        rightKey = "Exit";
                    } else if (currentScreen instanceof AboutPanel || currentScreen instanceof LogPanel) {
                        rightKey = "OK";
                    }
                    break;
            }
            if (leftKey != null) {
                g.drawString(leftKey, Theme.horizontalMargin, height - softKeyHeight + titleY, Graphics.LEFT | Graphics.TOP);
            }

            if (rightKey != null) {
                // The highlight is drawn only on the list and chat screens and only while some
                // chat is unread.
                if ((currentScreen instanceof ItemListView || currentScreen instanceof ChatPanel) && hasUnread) {
                    g.drawImage(windowKeyImage, width - windowKeyImage.getWidth(), height - softKeyHeight, Graphics.LEFT | Graphics.TOP);
                }

                // The right label is right-aligned with the horizontal margin plus one pixel.
                g.drawString(rightKey, width - Theme.titleFont.charsWidth(rightKey.toCharArray(), 0, rightKey.length()) - Theme.horizontalMargin - 1, height - softKeyHeight + titleY, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (popupMenu != null) {
            // The menu is drawn last on every paint so it stays above the regions drawn before it.
            popupMenu.paint(g);
        }

        // Cleared only at the end so every region above saw the full-redraw request.
        fullRedraw = false;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Callbacks
    // /////////////////////////////////////////////////////////////////////////

    public final void signInFinished(boolean logged, String errorMessage) {
        // Called when sign-in ends; the result is logged and the animation stopped either way.
        log("Login thread finished with status \"" + logged + "\" and message \"" + errorMessage + "\"");

        connectAnimation.stop();

        // Success moves to STATE_CONNECTED and opens the contact list; failure shows the error
        // message in a text panel in STATE_AUTH_ERROR.
        if (logged) {
            state = STATE_CONNECTED;
            showContactList();
        } else {
            TextPanel textPanel = new TextPanel(width, height - 2 * softKeyHeight);
            textPanel.listener = screenListener;
            textPanel.appendHtml("<b>" + errorMessage + "</b>.");
            textPanel.appendHtml("Please check the username and/or password or the network connection availability.");
            currentScreen = textPanel;
            state = STATE_AUTH_ERROR;
            requestRedraw();
        }

        // Called after both outcomes, once the screen and state are set.
        LoginHook.loginFinished();
    }

    public final void refreshContactList() {
        // Ignored until the contact list exists, e.g. before the first sign-in finishes or after
        // logOut.
        if (contactList != null) {
            contactList.setGroups(YMess.getBuddyList().groups);
        }
    }

    public final void updateBuddies(Vector changedBuddyIDs) {
        if (contactList != null) {
            // The changed IDs are passed to the list's removeItems; nothing happens without a
            // list.
            contactList.removeItems(changedBuddyIDs);
        }
    }

    public final void showMessage(Buddy buddy, String message) {
        // The notifier runs first; a panel is created without the opening status line if this
        // buddy has none yet.
        YMess.getNotifier().notifyMessage();
        ChatPanel chatPanel = (ChatPanel)chatPanels.get(buddy);
        if (chatPanel == null) {
            chatPanel = new ChatPanel(buddy, width, height - 2 * softKeyHeight);
            chatPanel.listener = chatPanel;
            chatPanels.put(buddy, chatPanel);
        }
        // Appending to a panel that is not current marks it unread, and refresh repaints only if
        // it is current.
        chatPanel.appendHtml("<font color=\"#0000ff\"><b>" + buddy.name + ":</b> " + message);
        chatPanel.refresh();
    }

    public final void showOutgoingMessage(Buddy buddy, String notice) {
        YMess.getNotifier().notifyMessage();
        ChatPanel chatPanel = (ChatPanel)chatPanels.get(buddy);
        if (chatPanel == null) {
            chatPanel = new ChatPanel(buddy, width, height - 2 * softKeyHeight);
            chatPanel.listener = chatPanel;
            chatPanels.put(buddy, chatPanel);
        }
        // Same path as showMessage, but the line is grey.
        chatPanel.appendHtml("<font color=\"#777777\"><b>" + buddy.name + ":</b> " + notice);
        chatPanel.refresh();
    }

    /**
     * This signs out as logOut() does: the contact list and the chat panels are discarded and the
     * login form is shown without automatic sign-in.
     */
    public final void showDisconnected() {
        logOut();
    }

    // /////////////////////////////////////////////////////////////////////////
    // INTERFACE CommandListener for TextBox
    // /////////////////////////////////////////////////////////////////////////

    public final void commandAction(Command c, Displayable d) {
        // textBoxMode chooses the action for OK; Cancel does nothing, and every path ends by
        // showing the canvas again.
        switch (textBoxMode) {
            case 1:
                switch (c.getCommandType()) {
                    case Command.OK:
                        // The text is trimmed; blank input is ignored, and the echo goes to the
                        // chat only if a chat panel is still current.
                        String message = textBox.getString().trim();
                        if (message.length() > 0 && currentScreen instanceof ChatPanel) {
                            YMess.getSessionListener().sendMessage(((ChatPanel)currentScreen).buddy, message);
                            ((ChatPanel)currentScreen).appendHtml("<b>" + YMess.getBuddyList().userName + ":</b> " + message);
                            ((ChatPanel)currentScreen).refresh();
                        }
                        break;
                    case Command.CANCEL:
                        break;
                }
                break;
            case 2:
                switch (c.getCommandType()) {
                    case Command.OK:
                        String message = textBox.getString().trim();
                        if (message.length() > 0) {
                            Vector buddies = group.buddies;
                            if (buddies.size() > 0) {
                                // Parallel arrays pair each buddy with the same text, e.g. a group
                                // of three gives three recipients and three identical messages; an
                                // empty group sends nothing.
                                Buddy[] recipients = new Buddy[buddies.size()];
                                String[] messages = new String[buddies.size()];
                                for (int i = 0; i < buddies.size(); i++) {
                                    recipients[i] = (Buddy)buddies.elementAt(i);
                                    messages[i] = message;
                                }
                                YMess.getSessionListener().sendMessages(recipients, messages);
                                log("Message \"" + message + "\" sent to " + buddies.size() + " recipients.");
                            }
                        }
                        break;
                    case Command.CANCEL:
                        break;
                }
                break;
            case 4:
                switch (c.getCommandType()) {
                    case Command.OK:
                        String message = textBox.getString().trim();
                        if (message.length() > 0) {
                            // Mode 4 passes false and mode 5 passes true as the second
                            // sendPresence argument.
                            YMess.getSessionListener().sendPresence(message, false);
                        }
                        break;
                    case Command.CANCEL:
                        break;
                }
                break;
            case 5:
                switch (c.getCommandType()) {
                    case Command.OK:
                        String message = textBox.getString().trim();
                        if (message.length() > 0) {
                            YMess.getSessionListener().sendPresence(message, true);
                        }
                        break;
                    case Command.CANCEL:
                        break;
                }
                break;
        }

        // Showing the canvas triggers showNotify, which forces the full redraw after the TextBox.
        Display.getDisplay(YMess.getMidlet()).setCurrent(this);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Log Panel
    // /////////////////////////////////////////////////////////////////////////

    private void showLog() {
        // Pressing * while the log or About is shown keeps previousScreen unchanged, so the right
        // softkey still returns to the screen opened before them.
        if (logPanel != null) {
            if (currentScreen != logPanel) {
                if (!(currentScreen instanceof AboutPanel)) {
                    previousScreen = currentScreen;
                }
                currentScreen = logPanel;
            }
        }
        // When the log is already current, only the redraw happens.
        requestRedraw();
    }

    /**
     * Messages are appended even while the log is hidden, so the log keeps everything since
     * start-up.
     */
    public final void log(String message) {
        if (logPanel != null) {
            logPanel.appendHtml(message);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // INNER CLASSES
    // /////////////////////////////////////////////////////////////////////////

    final class AboutPanel
        extends TextPanel
        implements TextPanelListener {
        /**
         * Fixed informational text, built anew each time About is chosen; it is its own listener
         * and repaints only while current.
         */
        public AboutPanel(int width, int height) {
            super(width, height);
            appendHtml("<font size=\"3\">YMess</font>");
            appendHtml("Version <b>0.9</b> beta");
            appendHtml("Code and artwork (c) 2007 <b>Sam Example</b>, <font color=\"#0000ff\">author@mail.example</font>");
            appendHtml("<font color=\"#666666\">" + "This application is freeware and you may use it free of charge. However, if you liked the application or consider it helpful, you can send an electronic postcard to the author." + "</font>");
            appendHtml("<font color=\"#666666\">" + "Portion of code contains <b>Sam Example's J2ME</b> port of <b>jYMSG</b> API version 0.6 with 0.61 patch installed, </font><font color=\"#0000ff\">http://jymsg.sourceforge.net</font>. <font color=\"#666666\">Contains MD5 hash generator code by <b>Alex Sample</b> and <b>Chris Placeholder</b>." + "</font>");
            super.listener = this;
        }

        public final void refreshIfCurrent() {
            if (this == currentScreen) {
                // current screen is About Panel, refresh the screen
                contentDirty = true;
                repaint();
            }
        }
    }

    /**
     * Chat history for one buddy; it is its own listener and tracks whether it has text not yet
     * seen.
     */
    final class ChatPanel
        extends TextPanel
        implements TextPanelListener {
        public Buddy buddy;

        public boolean unread;

        public ChatPanel(Buddy buddy, int width, int height) {
            super(width, height);
            this.buddy = buddy;
        }

        /**
         * Synchronized on the panel so concurrent appends do not interleave.
         */
        public final synchronized void appendHtml(String html) {
            super.appendHtml(html);
            // Text added to a panel that is not on screen marks it unread and updates the canvas's
            // unread indicator.
            if (this != currentScreen) {
                unread = true;
                MainCanvas.this.updateUnread();
            }
        }

        public final void refreshIfCurrent() {
            if (this == currentScreen) {
                // current screen is Chat Panel, refresh the screen
                contentDirty = true;
                repaint();
            }
        }
    }

    /**
     * Holds log() output; it is its own listener, so appends repaint only while it is the current
     * screen.
     */
    final class LogPanel
        extends TextPanel
        implements TextPanelListener {
        public LogPanel(int width, int height) {
            super(width, height);
        }

        public final void refreshIfCurrent() {
            if (this == currentScreen) {
                // current screen is Log Panel, refresh the screen
                contentDirty = true;
                repaint();
            }
        }
    }
}
