package unnamed;

import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * File browser screen with navigation and file viewing.
 */
public final class FileBrowser extends ListScreen implements SelectListener, CommandListener {

    /**
     * Singleton instance
     */
    private static FileBrowser base = null;

    /**
     * Built on the first buildMenu call and reused; later calls empty it first so options never
     * pile up.
     */
    private OptionList fileOptionList;

    /**
     * Receives openFile and openFolder; static, so it outlives release() and must be set through
     * setNavigator.
     */
    private static Navigator listener;

    /**
     * Current folder location
     */
    private static String currentPath = null;
    /**
     * Name of the file remembered by action 7. Together with previousPath it locates the source
     * for a rebuild; cleared once a rebuild runs.
     */
    private String builtName = null;
    private String previousPath = null;

    /**
     * True when folders rather than files can be selected
     */
    private static boolean foldersOnly;

    /**
     * File filter set by the caller
     */
    private static String callerFilter;

    /**
     * Only showFolder sets this, and only when ResourceUtil is available. While true, the select
     * option is never offered.
     */
    private boolean showHidden = false;

    /**
     * Shared dialog for file info popups
     */
    private static ProgressDialog progress;

    private Menu choiceList = null;

    /**
     * Initialize file browser UI widgets
     */
    private FileBrowser() {
        super(null);

        setHeight();

        // Set up info dialog popup
        progress = new ProgressDialog(null);

        ImageFrame fileIcon = FileNode.getIcon(0);
        // Icons shorter than 16 pixels get 8 pixels of padding; a 12-pixel icon gets 8, a 16-pixel
        // one gets 0.
        setIconPadding(
        (fileIcon.getHeight() < 16) ? 8 : 0);
        setIcons(new ImageFrame[] { fileIcon });
        setMarkable(false);
    }

    /**
     * Create singleton instance if needed
     */
    private static void ensureInstance() {
        // open, setNavigator and showFolder all come through here, so static settings can be made
        // before anything is displayed.
        if (base == null) {
            base = new FileBrowser();
        }
    }

    /**
     * Free up file browser resources
     */
    public static void release() {
        // currentPath, foldersOnly and listener are not reset here, so the next instance reopens
        // the last folder in the same mode.
        if (base != null) {
            base.clearItems();
            progress.clear();
            progress = null;
            callerFilter = null;
            base = null;
        }
    }

    /**
     * Reload current directory
     * @param clear true to reload even when the list has items, keeping no selection
     */
    private void refresh(boolean clear) {
        // Skip reloading when the list already has items
        if (!clear
                && super.model.items.size() > 0) {
            // onStart calls with false, so returning to the screen keeps the loaded listing and
            // its selection.
            return;
        }

        try {
            // Read before clearItems, which empties the list the index refers to.
            int pos = getSelectedIndex();
            clearItems();

            Vector nodeList = FileAccess.list(currentPath, foldersOnly, showHidden);
            super.resetView();
            super.model.setItems(nodeList);
            super.sortItems();
            super.updateView();

            invalidate();
            // After navigation the old index belongs to another folder, so it is restored only on
            // a plain reload.
            if (!clear) {
                setSelectedIndex(pos);
            }

            // buildMenu reads the selected item, so it runs only after the new listing is in
            // place.
            buildMenu();

        } catch (final ServiceException sx) {

            // The browser is closed before the error is shown, for listing failures and any other
            // exception alike.
            close();
            ServiceException.showError(sx);

        } catch (final Exception ex) {

            close();
            ServiceException.showError(
                new ServiceException(
                191,
                2,
                true));
        }
    }

    /**
     * Show file browser with specified options
     * @param selectFolders true to select folders rather than files
     * @param filter file filter
     */
    public static void open(boolean selectFolders, String filter) {
        ensureInstance();
        foldersOnly = selectFolders;
        callerFilter = filter;
        // Pushed to FileAccess at once so the next listing uses it; this method does not display
        // the screen.
        FileAccess.setFilter(callerFilter);
    }

    public static void setNavigator(Navigator listener) {
        ensureInstance();
        FileBrowser.listener = listener;
    }

    protected final void onItemSelected() {
        if (getSelectedItem() == null) {
            return;
        }
        FileNode node = (FileNode) getSelectedItem();

        if (node.isParent()) { // Go to parent folder

            int pos;
            // currentPath always ends with '/', so the search starts before that slash. "/a/b/"
            // gives "/a/", "/a/" gives "/", and "/" itself stays "/".
            currentPath =
                (pos = currentPath.lastIndexOf('/', currentPath.length() - 2)) != -1 ?
                    currentPath.substring(0, pos + 1) :
                    "/";

            // Reload contents now
            refresh(true);
            return;

        } else if (node.isDirectory()) { // Enter sub-folder
            // Appended directly because currentPath keeps its trailing '/' and the shown code
            // treats names ending in '/' as folders.
            currentPath += node.getName(false);

            // Reload contents of subdirectory
            refresh(true);
            return;
        }

        // Files are handed to the navigator as a full path; folders and the parent entry never
        // reach here.
        listener.openFile(currentPath +
                node.getName(false));
    }

    /**
     * Build the file browser's option list
     */
    private void buildMenu() {
        // The selected item is assumed to exist here; its name becomes the screen title.
        FileNode current = (FileNode) getSelectedItem();

        // Update heading to current item name
        setTitle(current.getName(false));

        // Build file options
        if (fileOptionList == null) {
            fileOptionList = new OptionList(52);
        } else {
            fileOptionList.clear();
        }

        // File details
        if (!current.builtIn) {
            // The second argument is the action id that onMenuAction switches on.
            fileOptionList.addItem("25", 3);
        }

        // Add extensions filter menu option
        if ((callerFilter == null || callerFilter.length() == 0)
                && !foldersOnly
                && !current.builtIn) {
            // The extension filter is only offered in file mode, when the caller gave no filter of
            // its own, and not for built-in entries.
            fileOptionList.addItem("h", 4);

            String filter = FileAccess.getFilter();
            if (filter != null &&
                    filter.length() > 0) {
                // Action 5 clears the filter, so it appears only while one is set.
                fileOptionList.addItem("l6", 5);
            }
        }

        // Select option for folders or files, depending on mode
        if ((foldersOnly) ? current.isDirectory() : current.isFile()) {
            // Folders are selectable in folder mode, files otherwise; the parent entry is never
            // selectable.
            if (!current.isParent()
                    && !showHidden) {
                fileOptionList.addItem("r6", 1);
            }
        }

        if (current.isDirectory()) {
            fileOptionList.addItem("Q5", 2);
        }

        if (ResourceUtil.isAvailable()) {

            // Rebuild options inside the BUILT folder
            if (currentPath.endsWith("BUILT/") &&
                    builtName != null &&
                    ResourceUtil.getFreeSpace() >= 200) {
                fileOptionList.addItem("Y5", 8);
                // Action 81 opens the extension submenu without dismissing this menu.
                fileOptionList.addWrappedText("i1", 1, 81);
            }

            if (current.isFile()) {
                // Built-in files can be deleted (9); other files can be copied into BUILT (7).
                if (current.builtIn) {
                    fileOptionList.addItem("74", 9);
                } else {
                    fileOptionList.addItem("G1", 7);
                }
            }

        }

        // Cancel is always the last entry, whatever else was added.
        fileOptionList.addItem("B3", 0);
        ConfigStore.update();
        fileOptionList.setListener(this);
    }

    protected final void onShow() {
        buildMenu();
    }

    public final void onKey(int keyCode, int action, int type) {
        // Only presses (type 1) are handled here; everything else goes to the default key handling.
        if (type == 1) {
            switch (keyCode) {
                case 1048576: { // Open the options menu
                    fileOptionList.display();
                }
                    return;
                case 1048577:
                case 1048579: {
                    fileOptionList.activate(0);
                }
                    return;
            }
        }

        super.onKey(keyCode, action, type);
    }

    public static void show() {
        showFolder(false);
    }

    public static void showFolder(boolean show) {
        ensureInstance();
        if (base != null) {
            // Recomputed on every show, so a later show() drops the flag again.
            base.showHidden =
                    (ResourceUtil.isAvailable() && show);
            // The first show starts at the root; later shows resume the last folder because
            // currentPath is static.
            currentPath =
                    (currentPath == null) ? "/" : currentPath;
            base.display();
        }
    }

    protected final void onStart() {
        // Only one soft key is offered while the listing loads; the full set returns once refresh
        // is done.
        ScreenManager.setSoftKeys(null, null, "B3");
        refresh(false);
        ScreenManager.setSoftKeys("r5", "Q5", "B3");
    }

    protected final void onExit() {
        // Drops the singleton, so the next open builds a fresh instance.
        release();
    }

    public final void onMenuAction(OptionList optionList, int action) {
        // Read before the menu is dismissed and before any refresh replaces the list.
        FileNode current = (FileNode) getSelectedItem();

        // Dismiss menu, unless it's the extension submenu entry
        if (action != 81) {
            optionList.dismiss();
        }

        switch (action) {
            case 0: { // Cancel
                close();
            }
                return;
            case 1: { // Select
                if (getSelectedItem() == null) {
                    return;
                }

                if (current.isDirectory()) {
                    listener.openFolder(current.getPath());
                } else {
                    listener.openFile(current.getPath());
                }
            }
                return;
            case 2: { // Open selected item
                onItemSelected();
            }
                return;
            case 3: { // Show file details
                FileNode node;

                if (getSelectedItem() == null) {
                    return;

                } else if ((node = (FileNode) getSelectedItem()).builtIn) {
                    return;
                }

                ProgressDialog pd = progress;

                // The dialog's existing menu is reused when present; it is emptied and refilled
                // each time.
                OptionList optList = (pd.menu != null) ? pd.menu :
                    new OptionList(53);
                optList.clear();
                optList.addItem("T3", 21);
                optList.addItem("U3", 23);
                optList.addSeparator();
                optList.addItem("B3", 22);

                // Action 23 turns wrap mode on and 21 turns it off, so wrapping is the preselected
                // mode.
                optList.select(23);
                optList.setListener(this);
                pd.setMenu(optList, 22, -1);
                pd.beginUpdate();

                // endUpdate sits in finally so the dialog leaves update mode even if adding a line
                // throws.
                try {

                    // Clear previous details
                    progress.clear();

                    // Show icon, file name
                    progress.setTitle(TextUtil.text("25"));
                    progress.addLine(null, node.getIcons()[0],
                            null,
                            " " + node.getName(false),
                            false);

                    // Show file size
                    if (node.getSize() > 0) {
                        progress.addText(null,
                                "Size: " + StringUtil.formatSize(node.getSize(), false));
                    }

                    // Show last modified date
                    if (node.getDate() > 0) {
                        progress.addText(null,
                                "Date: " + new Date(node.getDate()));
                    }

                    if (node.getImage() != null) {
                        progress.addImage("",
                                new ImageFrame(node.getImage()));
                    }

                } finally {
                    progress.endUpdate();
                }

                progress.display();
            }
                return;
            case 4: { // Extension filter
                showExtensionFilter();
            }
                return;
            case 21:
            case 23: {
                progress.setWrapMode(action == 23);
            }
                return;
            case 22: {
                progress.close();
            }
                break;
            case 81: { // Extension submenu

                // A new submenu is built on every open; its ids 82 to 96 are handled by the
                // rebuild case below.
                OptionList submenu = new OptionList(65);
                submenu.addItem("j1", 82);
                submenu.addItem("l1", 84);
                submenu.addItem("n1", 86);
                submenu.addItem("m1", 85);
                submenu.addItem("t1", 92);
                submenu.addItem("s1", 91);
                submenu.addItem("u1", 93);
                submenu.addItem("p1", 88);
                submenu.addItem("q1", 89);
                submenu.addItem("k1", 83);
                submenu.addItem("o1", 87);
                submenu.addItem("w1", 95);
                submenu.addItem("r1", 90);
                submenu.addItem("v1", 94);
                submenu.addItem("x1", 96);
                submenu.setListener(this);
                submenu.display();
            }
                return;
            case 8:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96: {
                // Actions 8 and 82 leave text null, so the remembered name is used unchanged.
                String text = null;
                String name;
                int pos;

                // Base name used for the rebuilt resource
                switch (action) {
                    case 83:
                        text = "sm";
                        break;
                    case 84:
                        text = "b";
                        break;
                    case 85:
                        text = "cl";
                        break;
                    case 86:
                        text = "c";
                        break;
                    case 87:
                        text = "sb";
                        break;
                    case 88:
                        text = "m";
                        break;
                    case 89:
                        text = "n";
                        break;
                    case 90:
                        text = "th";
                        break;
                    case 91:
                        text = "fs";
                        break;
                    case 92:
                        text = "e";
                        break;
                    case 93:
                        text = "h";
                        break;
                    case 94:
                        text = "xs";
                        break;
                    case 95:
                        text = "s";
                        break;
                    case 96:
                        text = "l";
                        break;
                }

                // Rebuild referenced resource
                if (text != null) {
                    name = builtName;

                    // Replace base name, keep the extension
                    if ((pos = name.lastIndexOf('.')) >= 0) {
                        // The extension is kept and only the base is replaced: with "pic.png" and
                        // action 84 the result is "b.png". A name without a dot is kept whole.
                        name = text + name.substring(pos);
                    }
                } else {
                    name = builtName;
                }

                FileAccess request = FileAccess.create();
                try {
                    // The source is read from the folder the file was remembered in, not from
                    // BUILT.
                    request.open(previousPath + builtName, 0);
                    InputStream s = request.openInputStream();
                    // Any existing resource under the target name is deleted once the source is
                    // open, before the new one is stored.
                    ResourceUtil.getInstance().delete(name);
                    ResourceUtil.getInstance().store(name, s);
                    s.close();
                } catch (Exception e) {
                    ServiceException.showError(new ServiceException(191, 2, true));
                }
                request.close();


                // Reload folder with new resource
                builtName = null;
                refresh(true);
            }
                return;

            case 9: {
                try {
                    ResourceUtil.getInstance().delete(current.getName(false));
                } catch (Exception e) {
                }

                // Reload folder without the resource
                refresh(true);
            }
                return;

            case 7: { // Remember file and switch to the BUILT folder
                // Both name and origin folder are kept so a later rebuild can read previousPath +
                // builtName.
                builtName = current.getName(false);
                previousPath = currentPath;
                currentPath = "/BUILT/";
                refresh(true);
            }
                return;

            case 5: { // Clear the extension filter
                FileAccess.setFilter(null);
                refresh(true);
            }
        }
    }

    public final void commandAction(Command command, Displayable screen) {

        // Close the form
        choiceList.close();

        if (command == choiceList.okCommand) {

            // Construct a '|'-separated list of selected file extensions
            StringBuffer extensions = new StringBuffer();
            ChoiceGroup extensionList = (ChoiceGroup)
                    choiceList.getItem(1);

            for (int i = 0; i < extensionList.size(); i++) {
                if (extensionList.isSelected(i)) {
                    extensions.append(
                            extensionList.getString(i)).append('|');
                }
            }
            // Drops the trailing '|': ".txt|.png|" becomes ".txt|.png".
            if (extensions.length() > 0) {
                extensions.deleteCharAt(
                        extensions.length() - 1);
            }

            String filter = extensions.toString();
            // With nothing selected the existing filter stays as it is, but the folder is still
            // reloaded.
            if (filter.length() > 0) {
                FileAccess.setFilter(filter);
            }
            refresh(true);
        }
        choiceList = null;
    }

    /**
     * Show submenu allowing user to select which file extension they want
     *  to show
     */
    private void showExtensionFilter() {
        Vector fileList = null;
        boolean loaded = true;
        try { // Get file list from file system
            // A fresh listing is read rather than reusing the model; a listing error just shows
            // nothing.
            fileList = FileAccess.list(currentPath, foldersOnly, showHidden);
        } catch (ServiceException sx) {
            loaded = false;
        }
        if (!loaded
                || fileList == null || fileList.size() < 2) {
            return;
        }

        // Scan each file name for unique extensions
        Vector uniqueExtensionList = new Vector();
        FileNode next;
        String name;
        String extension;
        int pos;
        loop:
        for (int i = 0; i < fileList.size(); i++) {

            // Scan each file name
            name = (next = (FileNode) fileList.elementAt(i))
                    .getName(false);

            // Folders end with '/' and are skipped. The extension keeps its dot and is lowercased,
            // so ".TXT" and ".txt" count once.
            if (!name.endsWith("/")
                    && (pos = name.lastIndexOf('.')) >= 0) { // Found extension?
                extension = name.substring(pos).toLowerCase();

                // Compare new extension with unique extensions found previously
                for (int j = 0; j < uniqueExtensionList.size(); j++) {

                    if (extension.compareTo((String) uniqueExtensionList.elementAt(j)) == 0) {
                        // On a match the outer loop moves on, so the extension is not added twice.
                        continue loop;
                    }
                }

                // Found unique extension: add to filter list
                uniqueExtensionList.addElement(extension);
            }
        }

        // Show extension menu only if at least two were found
        if (uniqueExtensionList.size() < 2) {
            return;
        }

        choiceList =
                new Menu(TextUtil.text("h"),
                "L5",
                "E3",
                this);

        choiceList.setField(
                1,
                null,
                2);

        for (int i = 0; i < uniqueExtensionList.size(); i++) {
            extension = (String) uniqueExtensionList.elementAt(i);

            // Each box starts checked when its extension is already in the filter.
            choiceList.setField(
                    1,
                    extension,
                    FileAccess.isInFilter(
                        (String) uniqueExtensionList.elementAt(i)));
        }

        choiceList.open(null);
    }
}
