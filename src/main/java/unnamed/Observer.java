package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A contact: its user id, nickname, item id on the server list (-1 for none), flag bits
 * (8 not yet on the server list, 2 needs authorisation), int values by key (65 the group id), the
 * record it was found as and its events.
 */
public final class Observer {

    private String userId;
    private String nick = "";
    private int id = -1;
    private int flags;
    private Hashtable values = new Hashtable();
    private Record record;
    private Vector events = new Vector();

    public Observer(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getName() {
        return (nick.length() > 0) ? nick : userId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFlag(int flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Marks the contact as not yet on the server list.
     */
    public void init() {
        setFlag(8, true);
    }

    /**
     * The value of key, 0 when unset.
     */
    public int getValue(int key) {
        Integer value = (Integer) values.get(new Integer(key));
        return (value == null) ? 0 : value.intValue();
    }

    public void setValue(int key, int value) {
        values.put(new Integer(key), new Integer(value));
    }

    /**
     * Its group, or null.
     */
    public Directory getGroup() {
        return Settings.getInstance().findEntry(getValue(65));
    }

    /**
     * Takes the record's name only while the contact has none.
     */
    public void setRecord(Record record) {
        this.record = record;
        if (nick.length() == 0) {
            nick = record.nick;
        }
    }

    public void addNotification(Notification notification) {
        events.addElement(notification);
    }

    public int getUnread() {
        int unread = 0;
        for (int i = 0; i < events.size(); i++) {
            unread += ((Notification) events.elementAt(i)).isRead() ? 0 : 1;
        }
        return unread;
    }

    /**
     * Shows what is known of the contact.
     */
    public void show() {
        ProgressDialog info = new ProgressDialog(getName());
        if (record != null) {
            info.setItem(record);
        } else {
            info.addText(TextUtil.text("l7") + ": ", userId);
        }
        info.display();
    }

    /**
     * Shows the contact's events over widget and marks them read.
     */
    public void showEvents(Widget widget) {
        ProgressDialog screen = new ProgressDialog(getName());
        for (int i = 0; i < events.size(); i++) {
            Notification event = (Notification) events.elementAt(i);
            screen.addLine(null, event.getIconFrame(), null, event.getTitle(), true);
            screen.addText(null, event.getSubtitle());
            screen.addText(null, event.getText());
            screen.addText(null, event.getBody());
            event.markRead(true);
        }
        widget.display();
        screen.display();
        EventDispatcher.postRefresh();
    }
}
