package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The account: its id, the connection, the contact list (groups and contacts) and the task runner.
 * Each task gets every frame read; the tasks are polled every 100 ms, and onCommand(1) is called
 * when one is ready, onCommand(3) when it timed out. While tasks run, a dialog offers cancel,
 * which calls onCommand(2) and drops them.
 */
public final class Settings implements Runnable, SelectListener, CommandListener {

    private static Settings instance;
    private String userId;
    private MessageHandler handler;
    private Vector entries = new Vector();
    private Vector contacts = new Vector();
    private Vector tasks = new Vector();
    private Random random = new Random();
    ProgressDialog progress;
    private Menu groupMenu;
    private boolean stopped;
    /** The last search, for request 159. */
    State state;

    private Settings() {
        userId = AppManager.getSetting("account", "100001");
        new Thread(this).start();
    }

    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    /**
     * Opens the connection to the server setting and asks for the account's user id; a failure
     * is shown.
     */
    public void connect() {
        try {
            handler = new MessageHandler(AppManager.getSetting("server", "socket://localhost:5190"));
        } catch (Exception e) {
            send(new ServiceException(190, 1, true));
            return;
        }
        run(new AuthRequest());
    }

    public void close() {
        stopped = true;
        if (handler != null) {
            handler.close();
        }
    }

    public MessageHandler getMessageHandler() {
        return handler;
    }

    public void dispatch(Message message) {
        if (handler != null) {
            handler.dispatch(message);
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        EventDispatcher.postRefresh();
    }

    public Vector getEntries() {
        return entries;
    }

    public Directory findEntry(int id) {
        for (int i = 0; i < entries.size(); i++) {
            Directory entry = (Directory) entries.elementAt(i);
            if (entry.getId() == id) {
                return entry;
            }
        }
        return null;
    }

    public void addEntry(Directory entry) {
        entries.addElement(entry);
    }

    public void removeEntry(Directory entry) {
        entries.removeElement(entry);
    }

    public Vector getContacts() {
        return contacts;
    }

    public Observer find(String userId) {
        for (int i = 0; i < contacts.size(); i++) {
            Observer contact = (Observer) contacts.elementAt(i);
            if (contact.getUserId().equals(userId)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * The listed contact of the user id, or a new one.
     */
    public Observer create(String userId) {
        Observer contact = find(userId);
        return (contact != null) ? contact : new Observer(userId);
    }

    /**
     * Puts the contact in the list (the color is not kept) and posts it to the main menu.
     */
    public void update(Observer contact, int color) {
        if (!contacts.contains(contact)) {
            contacts.addElement(contact);
        }
        EventDispatcher.postAdd(contact);
    }

    public void release(Observer contact) {
        contacts.removeElement(contact);
        EventDispatcher.postRemove(contact);
    }

    /**
     * Adds the contact to the server list, asking for authorisation when it needs it.
     */
    public void save(Observer contact) {
        run(new AuthFlow(contact, contact.hasFlag(2) ? 5 : 1));
    }

    /**
     * A free 15-bit item id.
     */
    public int nextId() {
        while (true) {
            int id = 1 + random.nextInt(0x7FFE);
            boolean used = findEntry(id) != null;
            for (int i = 0; i < contacts.size() && !used; i++) {
                used = ((Observer) contacts.elementAt(i)).getId() == id;
            }
            if (!used) {
                return id;
            }
        }
    }

    public void send(ServiceException e) {
        ServiceException.showError(e);
    }

    public void request(Request request) {
        switch (request.code) {
            case 159:
                state.setValues(state.values);
                break;
            case 161:
                groupMenu = new Menu("New group", "L5", "B3", this);
                groupMenu.setField(1, "Name", "", 32, 0);
                groupMenu.open(null);
                break;
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        groupMenu.close();
        if (command == groupMenu.okCommand) {
            run(new AuthFlow(new Directory(nextId(), groupMenu.getText(1)), 1));
        }
    }

    /**
     * Starts a task under the dialog; a task that fails to start is shown as an error.
     */
    public synchronized void run(AbstractNetworkTask task) {
        task.setOwner(this);
        if (progress == null) {
            progress = new ProgressDialog(null);
            OptionList menu = new OptionList();
            menu.addItem("B3", 0);
            menu.setListener(this);
            progress.setMenu(menu, 0, -1);
            progress.addText(null, "Waiting for the server");
            progress.display();
        }
        tasks.addElement(task);
        try {
            task.run();
        } catch (Exception e) {
            tasks.removeElement(task);
            closeProgress();
            send(new ServiceException(192, 1, true));
        }
    }

    /**
     * Hands a frame read to every task; a task's run ends before its replies are handled.
     */
    public synchronized void handleMessage(Message message) {
        for (int i = 0; i < tasks.size(); i++) {
            ((AbstractNetworkTask) tasks.elementAt(i)).handleMessage(message);
        }
    }

    /**
     * Every 100 ms the tasks are polled on the event thread, between paints and keys.
     */
    public void run() {
        Runnable poll = new Runnable() {
            public void run() {
                poll();
            }
        };
        while (!stopped) {
            Display.getDisplay(AppManager.getInstance()).callSerially(poll);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
    }

    private void poll() {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            AbstractNetworkTask task = (AbstractNetworkTask) tasks.elementAt(i);
            boolean ready = task.isDataReady();
            if (ready || task.isTimedOut()) {
                finish(task, ready ? 1 : 3);
            }
        }
    }

    /**
     * Cancel in the dialog's menu.
     */
    public void onMenuAction(OptionList optionList, int action) {
        while (!tasks.isEmpty()) {
            finish((AbstractNetworkTask) tasks.lastElement(), 2);
        }
    }

    private synchronized void finish(AbstractNetworkTask task, int command) {
        tasks.removeElement(task);
        closeProgress();
        task.onCommand(command);
    }

    private void closeProgress() {
        if (tasks.isEmpty() && progress != null) {
            if (ScreenManager.isShown(progress)) {
                progress.display();
                progress.close();
            }
            progress = null;
        }
    }
}
