/*
 * Builds a home screen with a main menu, fills the menu from the contacts and groups held by
 * Settings, and rebuilds it after every contact change. Menu item ids below 1000 are fixed program
 * entries, and ids from 1000 up index the shown vector. Picking a group or contact stores it in
 * selected and opens a submenu. The submenu, the group picker and the options list all report back
 * through onMenuAction, which hands them to onEntryAction. Before the file browser opens,
 * fileTarget and pickBackground are set, and openFile reads them to decide what the chosen path is
 * for.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: a home screen titled with the account's user id under the main menu, which lists
 * the contacts in no group, the groups with their contacts and then the program's entries. It
 * also takes what the file browser selects: a file to send to a contact, or a background picture.
 */
public final class AppManager extends MIDlet implements Runnable, SelectListener, ScreenListener, CommandListener, Navigator {

    /**
     * Set by the constructor and used by the static helpers. reset and refreshScreen also need
     * startApp to have built home and mainMenu first.
     */
    private static AppManager instance;
    private Chart chart = new Chart();
    private Screen home;
    private OptionList mainMenu;
    /** The groups and contacts of the main menu, by item id less 1000. */
    private Vector shown = new Vector();
    /**
     * The group or contact last picked in the main menu. onEntryAction and commandAction act on
     * it.
     */
    private Object selected;
    /**
     * The rename form now open. commandAction compares against its ok command and reads field 1
     * from it.
     */
    private Menu renameMenu;
    /**
     * The contact the file browser was opened for. While it is non-null, openFile sends the chosen
     * file to this contact.
     */
    private Observer fileTarget;
    /**
     * True while the browser is picking a background picture. openFile clears this flag and
     * fileTarget after using them.
     */
    private boolean pickBackground;

    public AppManager() {
        instance = this;
    }

    public static AppManager getInstance() {
        return instance;
    }

    /**
     * The application property name, else the system property, else def.
     */
    public static String getSetting(String name, String def) {
        // Before the constructor has run, only system properties are consulted.
        String value = (instance != null) ? instance.getAppProperty(name) : null;
        if (value == null) {
            value = System.getProperty(name);
        }
        return (value == null) ? def : value;
    }

    public Chart getChart() {
        return chart;
    }

    protected void startApp() {
        // startApp runs again when the MIDlet resumes from a pause. This guard keeps the screens
        // and the connection from being built a second time.
        if (home != null) {
            return;
        }
        home = new Screen(null);
        home.setListener(this);
        home.softKeys[0] = "r5";
        mainMenu = new OptionList(40);
        mainMenu.setListener(this);
        Theme.loadImages();
        // refresh only queues the rebuild, so reset shows the menu before run fills it.
        refresh();
        reset();
        System.out.println("startApp: main menu shown");
        // Connects only after the menu is on screen.
        Settings.getInstance().connect();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The dispatcher is stopped before the settings close. Menu item 8 also calls this method
        // directly.
        EventDispatcher.postStop();
        Settings.getInstance().close();
    }

    /**
     * Back to the main menu over the home screen.
     */
    public static void reset() {
        instance.home.display();
        instance.mainMenu.display();
    }

    public static void refreshScreen() {
        instance.refresh();
    }

    /**
     * Rebuilds the main menu on the event thread, between paints.
     */
    public void refresh() {
        // callSerially runs run() on the event thread after pending paints. Each call queues one
        // full rebuild.
        Display.getDisplay(this).callSerially(this);
    }

    /**
     * Rebuilds the main menu, keeping its selection.
     */
    public void run() {
        Settings settings = Settings.getInstance();
        home.setTitle(settings.getUserId());
        // The selection index is saved before clearing and restored at the end, so the cursor
        // stays at the same position.
        int position = mainMenu.getState();
        mainMenu.clear();
        // shown is cleared together with the menu, so id 1000 + i always matches shown element i.
        shown.removeAllElements();
        Vector groups = settings.getEntries();
        Vector contacts = settings.getContacts();
        // Contacts without a group come first. Grouped contacts are listed under their group
        // through Directory.getChildren, which matches value 65 against the group id.
        for (int i = 0; i < contacts.size(); i++) {
            Observer contact = (Observer) contacts.elementAt(i);
            if (contact.getGroup() == null) {
                addContact(contact);
            }
        }
        for (int i = 0; i < groups.size(); i++) {
            Directory group = (Directory) groups.elementAt(i);
            // For example, ungrouped contact A gets id 1000, group G gets 1001, and G's contact B
            // gets 1002, listed under G with a two-space indent.
            addEntry(group, group.getName());
            Vector children = group.getChildren();
            for (int j = 0; j < children.size(); j++) {
                addContact((Observer) children.elementAt(j));
            }
        }
        // The fixed entries use ids 1 to 8, which onMenuAction handles. They stay below 1000, so
        // they never clash with shown entries.
        mainMenu.addItem("q6", 1);
        mainMenu.addItem("O2", 2);
        mainMenu.addItem("Add group", 3);
        mainMenu.addItem("Theme", 4);
        // The icon is read again on every rebuild, so a new line style shows after a refresh.
        mainMenu.addItemWithIcon("Line style", StyleMenu.getCurrentIcon(), 5);
        mainMenu.addItem("Options", 6);
        mainMenu.addItem("Files", 7);
        mainMenu.addItem("Exit", 8);
        mainMenu.setState(position);
        mainMenu.onSizeChanged();
        mainMenu.repaint();
    }

    private void addEntry(Object entry, String label) {
        // The id is the index the entry is about to take in shown.
        mainMenu.appendItem(label, null, 1000 + shown.size());
        shown.addElement(entry);
    }

    /**
     * A contact's entry: its name, then "?" while it awaits authorisation, the number of unread
     * events, "-" when disabled and "*" when flagged.
     */
    private void addContact(Observer contact) {
        int unread = contact.getUnread();
        // For example, "Ann" awaiting authorisation, with 3 unread and flag 128 set, gives "  Ann
        // ? (3) *".
        addEntry(contact, "  " + contact.getName() + (contact.hasFlag(2) ? " ?" : "")
                + (unread > 0 ? " (" + unread + ")" : "") + (contact.hasFlag(64) ? " -" : "")
                + (contact.hasFlag(128) ? " *" : ""));
    }

    public void add(Observer contact) {
        refresh();
    }

    public void remove(Observer contact) {
        refresh();
    }

    public void setEnabled(Observer contact, boolean enabled) {
        // Flag 64 is set when the contact is disabled, which is what shows the " -" mark.
        contact.setFlag(64, !enabled);
        refresh();
    }

    public void setFlag(Observer contact, boolean flag) {
        contact.setFlag(128, flag);
        refresh();
    }

    public void addNotification(Observer contact, Notification notification) {
        contact.addNotification(notification);
        refresh();
    }

    /**
     * Any key on the home screen opens the main menu.
     */
    public boolean handleEvent(Screen screen, int keyCode, int action, int type) {
        // Only type 1 opens the menu, but every event is reported as handled.
        if (type == 1) {
            mainMenu.display();
        }
        return true;
    }

    public void onMenuAction(OptionList optionList, int action) {
        // The other lists that use this listener are the entry submenu, the group picker and the
        // options list. Each closes itself before its action is handled.
        if (optionList != mainMenu) {
            optionList.close();
            onEntryAction(action);
        } else if (action >= 1000) {
            // action - 1000 indexes shown as it was at the last rebuild.
            selected = shown.elementAt(action - 1000);
            OptionList menu = new OptionList();
            // Contacts get every action. Groups get only Rename and Delete.
            if (selected instanceof Observer) {
                menu.addItem("25", 20);
                menu.addItem("v6", 21);
            }
            menu.addItem("Rename", 22);
            if (selected instanceof Observer) {
                menu.addItem("Move", 23);
            }
            menu.addItem("Delete", 24);
            if (selected instanceof Observer) {
                menu.addItem("Drop me from its list", 25);
                menu.addItem("Send file", 26);
            }
            menu.setListener(this);
            menu.display();
        } else if (action == 1 || action == 2) {
            State state = new State();
            // Items 1 and 2 open the same AgeFilterMenu and differ only in the boolean passed to
            // it.
            state.controller = new AgeFilterMenu(state, action == 2);
            state.controller.back();
        } else if (action == 3) {
            Settings.getInstance().request(Request.create(161, 0));
        } else if (action == 4) {
            Theme.showMenu(mainMenu);
        } else if (action == 5) {
            new StyleMenu().display();
        } else if (action == 6) {
            showOptions();
        } else if (action == 7) {
            // Both are cleared so a file opened from plain browsing is ignored by openFile.
            fileTarget = null;
            pickBackground = false;
            FileBrowser.setNavigator(this);
            FileBrowser.showFolder(true);
        } else if (action == 8) {
            // notifyDestroyed does not call destroyApp, so the cleanup runs here first.
            destroyApp(true);
            notifyDestroyed();
        }
    }

    private static String check(String label, boolean on) {
        // For example, ("Highlight", true) gives "Highlight [x]".
        return label + (on ? " [x]" : " [ ]");
    }

    private void showOptions() {
        // Option 123 holds the background mode 0, 1 or 2, which matches items 60, 61 and 62.
        int background = ConfigStore.getInt(123);
        OptionList menu = new OptionList();
        menu.addItem(check("No background", background == 0), 60);
        menu.addItem(check("Built-in background", background == 1), 61);
        menu.addItem(check("Background file...", background == 2), 62);
        // Option 220 is a flag word. Bits 16384 and 32 are toggled by items 63 and 65.
        menu.addItem(check("Decoration", ConfigStore.hasFlag(220, 16384L)), 63);
        menu.addItem(check("Highlight", ConfigStore.getBoolean(167)), 64);
        menu.addItem(check("No digit shortcuts", ConfigStore.hasFlag(220, 32L)), 65);
        menu.setListener(this);
        menu.display();
    }

    /**
     * The actions of a group's or contact's menu, the group picker (2000 and up) and the options.
     */
    private void onEntryAction(int action) {
        Settings settings = Settings.getInstance();
        // Only one of contact and group is non-null, depending on what selected holds.
        Observer contact = (selected instanceof Observer) ? (Observer) selected : null;
        Directory group = (selected instanceof Directory) ? (Directory) selected : null;
        if (action >= 2000) {
            // The picker id less 2000 indexes the groups. AuthFlow receives the contact, its
            // current group and the chosen group.
            settings.run(new AuthFlow(contact, contact.getGroup(), (Directory) settings.getEntries().elementAt(action - 2000)));
            return;
        }
        switch (action) {
            case 20:
                contact.show();
                break;
            case 21:
                contact.showEvents(mainMenu);
                break;
            case 22:
                renameMenu = new Menu("Rename", "L5", "B3", this);
                // The field is prefilled with the contact's nick or the group name, up to 64
                // characters. Constraints 0 is TextField.ANY.
                renameMenu.setField(1, "Name", (contact != null) ? contact.getNick() : group.getName(), 64, 0);
                renameMenu.open(null);
                break;
            case 23:
                OptionList picker = new OptionList();
                for (int i = 0; i < settings.getEntries().size(); i++) {
                    // Each group gets id 2000 + i, which the branch above turns back into an
                    // index.
                    picker.appendItem(((Directory) settings.getEntries().elementAt(i)).getName(), null, 2000 + i);
                }
                picker.setListener(this);
                picker.display();
                break;
            case 24:
                // Delete runs AuthFlow with 2, while rename in commandAction uses 3.
                settings.run((contact != null) ? new AuthFlow(contact, 2) : new AuthFlow(group, 2));
                break;
            case 25:
                settings.run(new TextPacket(contact.getUserId()));
                break;
            case 26:
                // fileTarget is tested before pickBackground in openFile, so the contact wins even
                // if pickBackground is still set.
                fileTarget = contact;
                FileBrowser.setNavigator(this);
                FileBrowser.open(false, null);
                FileBrowser.show();
                break;
            case 60:
            case 61:
                // Item 60 maps to mode 0 and item 61 to mode 1.
                ConfigStore.setInt(123, action - 60);
                break;
            case 62:
                fileTarget = null;
                pickBackground = true;
                FileBrowser.setNavigator(this);
                FileBrowser.open(false, null);
                FileBrowser.show();
                // The return skips the save. Mode 2 is stored only once a file has been chosen, in
                // openFile.
                return;
            case 63:
                ConfigStore.setFlag(220, 16384L, !ConfigStore.hasFlag(220, 16384L));
                break;
            case 64:
                ConfigStore.setBoolean(167, !ConfigStore.getBoolean(167));
                break;
            case 65:
                ConfigStore.setFlag(220, 32L, !ConfigStore.hasFlag(220, 32L));
                break;
        }
        // Submenu actions 20 to 26 fall below 60 and skip this step. Option changes are saved, the
        // theme images are reloaded and the menu is repainted.
        if (action >= 60) {
            ConfigStore.save();
            Theme.loadImages();
            mainMenu.repaint();
        }
    }

    /**
     * The rename form's ok renames the contact or group on the server list.
     */
    public void commandAction(Command command, Displayable displayable) {
        // The form closes on either command, and back does nothing more.
        renameMenu.close();
        if (command == renameMenu.okCommand) {
            String name = renameMenu.getText(1);
            if (selected instanceof Observer) {
                ((Observer) selected).setNick(name);
                // The new name is set on the local object before the server update runs.
                Settings.getInstance().run(new AuthFlow((Observer) selected, 3));
            } else {
                ((Directory) selected).setName(name);
                Settings.getInstance().run(new AuthFlow((Directory) selected, 3));
            }
            refresh();
        }
    }

    /**
     * Sends the file to the contact the browser was opened for, or makes it the background.
     */
    public void openFile(String path) {
        if (fileTarget != null) {
            sendFile(fileTarget, path);
        } else if (pickBackground) {
            ConfigStore.setString(52, path);
            ConfigStore.setInt(123, 2);
            ConfigStore.save();
            Theme.loadImages();
        } else {
            // With neither target set, the browser stays open and nothing is reset.
            return;
        }
        // Both are cleared so the next browse starts with no target.
        fileTarget = null;
        pickBackground = false;
        reset();
    }

    public void openFolder(String path) {
        // A chosen folder is handled the same as a file.
        openFile(path);
    }

    /**
     * Posts the transfer to the contact's events, sends each chunk as family 4 subtype 6 (the
     * chunk index as request id, the contact's user id and the file name before the chunk), then
     * posts the sent file's folder and name.
     */
    private void sendFile(Observer contact, String path) {
        try {
            FileAccess file = FileAccess.create();
            file.open(path, 0);
            int size = (int) file.getSize();
            // The folder keeps its trailing '/'. For example, "/e/pics/a.jpg" gives folder
            // "/e/pics/" and name "a.jpg".
            String folder = path.substring(0, path.lastIndexOf('/') + 1);
            String name = path.substring(folder.length());
            AttachmentNotification transfer = new AttachmentNotification(name, contact,
                    Settings.getInstance().getUserId(), path, file.openInputStream(), size);
            // The transfer is posted to the contact's events before any chunk is sent.
            EventDispatcher.postItem(contact, transfer);
            byte[] to = Messenger.withLength(contact.getUserId());
            byte[] called = Messenger.withLength(name);
            // The loop runs size / 2048 + 1 times. For example, 5000 bytes gives chunks 0, 1 and
            // 2.
            for (int i = 0; i <= size / 2048; i++) {
                byte[] chunk = transfer.readChunk(i);
                // Each payload is the length-prefixed user id, then the length-prefixed name, then
                // the chunk bytes.
                byte[] data = new byte[to.length + called.length + chunk.length];
                System.arraycopy(to, 0, data, 0, to.length);
                System.arraycopy(called, 0, data, to.length, called.length);
                System.arraycopy(chunk, 0, data, to.length + called.length, chunk.length);
                Settings.getInstance().dispatch(new PayloadSource(4, 6, i, data));
            }
            file.close();
            EventDispatcher.postItem(contact, new FileEntry(StringUtil.formatSize(size, false), "Sent", 0L, folder, name));
        } catch (Exception e) {
            // Any failure while opening, reading or sending shows error 191, 3. Listing failures
            // in FileAccess use 191, 1.
            ServiceException.showError(new ServiceException(191, 3, true));
        }
    }
}
