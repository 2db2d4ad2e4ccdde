/*
 * Builds an LCDUI Form whose items are kept by numeric id in a Hashtable, so callers read values
 * back by id. Items appear in the order they are added. The listener given to the constructor
 * receives both commands.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * An input form of numbered fields: text fields, '|'-separated choice lists (type 0 a popup) and
 * multiple-choice boxes, with ok and back commands.
 */
public final class Menu extends Form {

    public Command okCommand;
    public Command backCommand;
    private Hashtable fields = new Hashtable();

    public Menu(String title, String ok, String back, CommandListener listener) {
        super(title);
        // Labels are looked up through TextUtil.text by key.
        okCommand = new Command(TextUtil.text(ok), Command.OK, 1);
        backCommand = new Command(TextUtil.text(back), Command.BACK, 2);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(listener);
    }

    private static String label(String key) {
        // A null key stays null, so the item has no label.
        return (key == null) ? null : TextUtil.text(key);
    }

    private void put(int id, Item item) {
        fields.put(new Integer(id), item);
        append(item);
    }

    public void setField(int id, String label, String text, int maxSize, int constraints) {
        put(id, new TextField(label(label), text, maxSize, constraints));
    }

    public void setField(int id, String label, String choices, int type) {
        // Type 0 becomes POPUP, and any other type goes straight to ChoiceGroup, for example 1
        // EXCLUSIVE or 2 MULTIPLE.
        ChoiceGroup group = new ChoiceGroup(label(label), (type == 0) ? Choice.POPUP : type);
        // Each part is passed through TextUtil.text as a key.
        String[] parts = StreamUtil.split(choices, '|');
        for (int i = 0; i < parts.length; i++) {
            group.append(TextUtil.text(parts[i]), null);
        }
        put(id, group);
    }

    public void setField(int id, String label, int type) {
        put(id, new ChoiceGroup(label(label), type));
    }

    /**
     * Adds a choice to the choice group id.
     */
    public void setField(int id, String label, boolean selected) {
        // The group must already exist, created by setField(id, label, type).
        ChoiceGroup group = (ChoiceGroup) getItem(id);
        // append returns the new index, which is then checked or unchecked.
        group.setSelectedIndex(group.append(TextUtil.text(label), null), selected);
    }

    public Item getItem(int id) {
        return (Item) fields.get(new Integer(id));
    }

    public String getText(int id) {
        return ((TextField) getItem(id)).getString();
    }

    /**
     * The chosen index; for multiple choice, a bit per checked box.
     */
    public int getInt(int id) {
        ChoiceGroup group = (ChoiceGroup) getItem(id);
        // For MULTIPLE groups getSelectedIndex returns -1, so the boxes are read one by one
        // instead. For example, boxes 0 and 2 checked give 5.
        int bits = group.getSelectedIndex();
        if (bits >= 0) {
            return bits;
        }
        bits = 0;
        for (int i = 0; i < group.size(); i++) {
            bits |= group.isSelected(i) ? 1 << i : 0;
        }
        return bits;
    }

    public void open(Displayable previous) {
        Display.getDisplay(AppManager.getInstance()).setCurrent(this);
    }

    public void close() {
        // Returns the display to the shared canvas.
        Display.getDisplay(AppManager.getInstance()).setCurrent(ScreenManager.getCanvas());
    }
}
