/*
 * Option list of five graph line styles, each shown with a frame from one icon strip; it
 * preselects the style stored under config key 93. Picking one sets the chart's line style to that
 * item id, redraws and closes. getCurrentIcon gives the icon for the stored style.
 */
package unnamed;

/**
 * List of graph styles
 */
public final class StyleMenu extends OptionList implements SelectListener {

    // Icons for each style
    private static final TileSet icons =
            TileSet.fromResource(
                    "/ps.png");

    public StyleMenu() {
        super(45);

        addItemWithIcon("E0",
                icons.getFrame(0), 1);
        addItemWithIcon("F0",
                icons.getFrame(1), 3);
        addItemWithIcon("H0",
                icons.getFrame(2), 4);
        addItemWithIcon("G0",
                icons.getFrame(3), 5);
        addItemWithIcon("I0",
                icons.getFrame(4), 2);

        select(ConfigStore.getInt(
                93));
        setListener(this);
    }

    public final void onMenuAction(OptionList optionList, int action) {
        // Item ids run from 1 to 5, so the cast to byte keeps each one unchanged.
        AppManager.getInstance().getChart().setLineStyle((byte) action);
        AppManager.refreshScreen();
        close();
    }

    public static ImageFrame getCurrentIcon() {

        // List icon indicating selected line style
        int id = 4;
        // Matches the constructor's id-to-frame pairs: stored style 3 gives frame 1. Any other
        // value falls back to frame 4, the icon of id 2.
        switch (ConfigStore.getInt(93)) {
            case 1: id = 0; break;
            case 2: id = 4; break;
            case 3: id = 1; break;
            case 4: id = 2; break;
            case 5: id = 3; break;
            default: break;
        }
        return icons.getFrame(id);
    }
}
