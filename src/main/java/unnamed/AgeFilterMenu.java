package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class AgeFilterMenu implements ScreenListener, SelectListener, CommandListener
{
    private Menu menu;
    private ProgressDialog form;
    private OptionList list;
    private OptionList groupPicker;
    private State state;
    private boolean byId;
    private Directory selectedGroup;
    private int index;

    /**
     * Entries line up with the age choice field 8 and with the min/max pairs in RequestTask; index
     * 0 "-" means no age filter. Keep the same order and count in both places.
     */
    private static final String[] ageRanges = StreamUtil.split("-|13-17|18-22|23-29|30-39|40-49|50-59|60-", '|');


    /**
     * In search by id only field 1 is shown and only values[0] is filled on OK; otherwise
     * all filter fields are built and sent as ten values.
     */
    public AgeFilterMenu(State state,boolean byId) {
        this.list = new OptionList(54);
        this.state = state;
        this.byId = byId;
        if(byId){
            this.menu = new Menu(TextUtil.text("O2"), "L5", "B3", this);
            this.menu.setField(1, "l7","",16,2);
        }else {
            this.menu = new Menu(TextUtil.text("q6"), "q6", "B3", this);
            this.menu.setField(1, "l7","",16,2);
            this.menu.setField(2, "H5","",64, 0);
            this.menu.setField(3, "D4","",64, 0);
            this.menu.setField(4, "d5","",64, 0);
            this.menu.setField(5, "j4","",64,1); 
            this.menu.setField(6, "H3","",64, 0);
            this.menu.setField(7, "b5","",64, 0);
            this.menu.setField(8, "Y2","-|13-17|18-22|23-29|30-39|40-49|50-59|60-",0);
            this.menu.setField(9, "I4","A4|z4|n5",0);
            this.menu.setField(10, null,2);
            this.menu.setField(10, "O5", false);
        }
        this.form = new ProgressDialog(null);
        this.form.setListener(this);
    }
      
    public final void setSelectedGroup(Directory selectedGroup) {
        this.selectedGroup = selectedGroup;
    }


    /**
     * Rebuilds the option list on every call, because the actions offered depend on how many
     * records there are: none gives only the back entry, one adds the per-record actions, two or
     * more add previous/next.
     */
    public final void show() {
        // Copied before any rebuilding so the title and the record shown use the same position.
        final int i = this.index;
        final int size = this.state.records.size();
        this.list.clear();
        if (size > 0) {
            this.list.addItem("P2", 0);
            this.list.addItem("v6", 3);
        	this.list.addItem("25", 4);
        }
        if (size > 1) {
            this.list.addItem("56", 1);
            this.list.addItem("G5", 2);
        }
        this.list.addItem("B3", 5);
        this.list.setListener(this);
        RecordStore.open();
        this.form.setMenu(this.list, 5, 0);
        this.form.beginUpdate();
        this.form.clear();
        // With no records nothing is placed in the form and an alert is shown instead, so the
        // title reads "0/0" rather than "1/0".
        if (size > 0) {
            this.form.setTitle(TextUtil.text("m6") + " " + (i + 1) + "/" + size);
            this.form.setItem(this.state.getRecord(i));
        }
        else {
            this.form.setTitle(TextUtil.text("m6") + " 0/0");
            this.form.showAlert(TextUtil.text("J5"), (byte)1, 1,-1);
        }
        this.form.endUpdate();
        this.form.display();
    }

    public final void back() {
        this.menu.open(null);
    }

    /**
     * Moves one step forward or back and wraps around. Adding size - 1 instead of subtracting 1
     * keeps the result non-negative; with 5 records and index 0, stepping back gives (4 + 0) % 5 =
     * 4. With no records it does nothing, as the modulo would throw.
     */
    private void move(final boolean b) {
        final int size = this.state.records.size();
        if (size == 0) {
            return;
        }
        this.index = ((b ? 1 : (size - 1)) + this.index) % size;
        this.show();
    }

    public final void onShow(final Screen screen) {           
    }

    public final void onHide(final Screen screen) 
    {
    }


    /**
     * Only presses (type 1) are handled; actions 2 and 5 step back and forward.
     * Returning false lets every other event pass through.
     */
    public final boolean handleEvent(final Screen screen, final int keyCode, final int action, final int type) {
        if (type == 1) {
            switch (action) {
                case 2: {
                    this.move(false);
                    return true;
                }
                case 5: {
                    this.move(true);
                    return true;
                }
                default:
                 {
					break;}
            }
        }
        return false;
    }
    
    /**
     * Back drops the controller and the menu before resetting the app, so this screen cannot
     * receive more input. After that, menu is null and any later command would fail on the menu
     * field access.
     */
    public final void commandAction(Command cmdAction, final Displayable displayable) {
        if (cmdAction == this.menu.backCommand) {
            this.menu.close();
            this.state.controller = null;
            AppManager.reset();
            this.menu = null;
        }
        else if (cmdAction == this.menu.okCommand) {
            if(byId){
                // Ten slots are kept so that consumers can index the same positions in both modes;
                // here only the first is filled and the rest stay null.
                final String[] values = new String[10];
                values[0] = this.menu.getText(1);
                state.setValues(values);
            }else{
                // A new search starts again at the first result.
                this.index = 0;
                state.setValues(new String[]{this.menu.getText(1),
                                             this.menu.getText(2),
                                             this.menu.getText(3),
                                             this.menu.getText(4),
                                             this.menu.getText(5),
                                             this.menu.getText(6),
                                             this.menu.getText(7),
                                             Integer.toString( this.menu.getInt(9)), 
                                             Integer.toString( this.menu.getInt(10)),  
                                             Integer.toString(this.menu.getInt(8))                                     
                                            });
            }
        }
    }


    /**
     * Finds the listed contact for the current record, or creates one with the color and init
     * used for new contacts. If the contact has flag 8, it also stores the chosen group's id and
     * the record's needsAuth, then saves. Requires selectedGroup to be set when flag 8 is present.
     */
    private void showEntry() {
        final Record record = this.state.getRecord(this.index);
        final String id = record.id;
        Observer contact;
        if ((contact = this.state.store.find(id)) == null) {
            contact = this.state.store.create(id);
            this.state.store.update(contact, -65536);
            contact.init();
        }
        contact.setRecord(this.state.getRecord(this.index));
        // Controller and menu are cleared before the app reset, the same as on back.
        this.menu = null;
        this.state.controller = null;
        if (contact.hasFlag(8)) {
            contact.setValue(65, this.selectedGroup.getId());
            contact.setFlag(2, record.needsAuth.equals("1"));
            this.state.store.save(contact);
        }
        AppManager.reset();
    }

    public final void onMenuAction(final OptionList optionList, int i) {
        // A choice from the group picker came from groupPicker, not from the action list, so i is
        // a group id here and not an action code.
        if (optionList == this.groupPicker) {
            this.selectedGroup = this.state.store.findEntry(i);
            this.showEntry();
            return;
        }
        switch (i) {
        	case 3:{
                try {
                    final Record record;
                    final Observer contact = this.state.store.create((record = this.state.getRecord(this.index)).id);
                    this.state.store.update(contact, -65536);
                    contact.setRecord(record);
                    contact.showEvents(this.form);
                }
                catch (Exception ex2) {                
                }
                break;
            }
            case 4:{
            	 try {
                     final Record record = this.state.getRecord(this.index);
                     final Observer contact = this.state.store.create(record.id);
                     contact.setRecord(record);
                     contact.show();

                 }
                 catch (Exception ex4) {

                 }
                 break;
			}
        	case 0: {
                final Vector groups;
                // Without groups there is nothing to add the contact to, so a prompt is shown
                // instead.
                if ((groups = this.state.store.getEntries()).size() == 0) {
                    new Prompt("x7", Request.create(161, 0)).show();
                    break;
                }
                if (this.selectedGroup == null) {
                    this.groupPicker = new OptionList(-1);
                    // Groups whose id is 0 are left out of the picker.
                    for (i = 0; i < groups.size(); ++i) {
                        final Directory group;
                        if ((group = (Directory) groups.elementAt(i)).getId() != 0) {
                            this.groupPicker.appendItem(group.getName(), null, group.getId());
                        }
                    }
                    this.groupPicker.setListener(this);
                    this.groupPicker.display();
                    break;
                }
                this.showEntry();
                break;
            }
            case 1:     
            case 2: {
                // Action 1 steps back and action 2 steps forward.
                this.move(i == 2);
                break;
            }
            case 5: {
                this.back();
                break;
            }
        }
    }
}
