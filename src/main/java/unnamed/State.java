package unnamed;

import java.util.Vector;

/**
 * One search: its values, the records found and the screen that shows them.
 */
public final class State {

    public Vector records = new Vector();
    public AgeFilterMenu controller;
    public Settings store = Settings.getInstance();
    String[] values;

    public Record getRecord(int index) {
        return (Record) records.elementAt(index);
    }

    /**
     * Starts a new search for the values.
     */
    public void setValues(String[] values) {
        this.values = values;
        records.removeAllElements();
        store.state = this;
        store.run(new RequestTask(this, values));
    }
}
