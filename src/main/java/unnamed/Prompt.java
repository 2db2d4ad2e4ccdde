/*
 * Shows a confirmation alert with the text for a key and holds it until answered. Either command
 * puts the canvas back, and only Yes passes the stored request to Settings.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * A yes/no question; yes makes the request.
 */
public final class Prompt implements CommandListener {

    private Alert alert;
    private Request request;
    private Command yes = new Command("Yes", Command.OK, 1);

    public Prompt(String key, Request request) {
        this.request = request;
        alert = new Alert(null, TextUtil.text(key), null, AlertType.CONFIRMATION);
        // FOREVER keeps the alert up until a command is chosen.
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(yes);
        alert.addCommand(new Command("No", Command.BACK, 2));
        alert.setCommandListener(this);
    }

    public void show() {
        Display.getDisplay(AppManager.getInstance()).setCurrent(alert);
    }

    public void commandAction(Command command, Displayable displayable) {
        Display.getDisplay(AppManager.getInstance()).setCurrent(ScreenManager.getCanvas());
        // Compared by identity with the Yes command; the No command is not kept, so any other
        // command declines.
        if (command == yes) {
            Settings.getInstance().request(request);
        }
    }
}
