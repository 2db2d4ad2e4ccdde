package unnamed;

import java.util.Vector;

/**
 * A group of the contact list: its id and name.
 */
public final class Directory {
    private int id;
    private String name;

    public Directory(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The contacts whose group value (key 65) is this group's id.
     */
    public Vector getChildren() {
        Vector children = new Vector();
        Vector contacts = Settings.getInstance().getContacts();
        for (int i = 0; i < contacts.size(); i++) {
            Observer contact = (Observer) contacts.elementAt(i);
            if (contact.getValue(65) == id) {
                children.addElement(contact);
            }
        }
        return children;
    }
}
