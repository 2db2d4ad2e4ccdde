package unnamed;

/**
 * Receives the action id chosen in an option list.
 */
public interface SelectListener {
    void onMenuAction(OptionList optionList, int action);
}
