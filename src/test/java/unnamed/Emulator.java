package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.StandInServer;

/**
 * Starts the program in the headless emulator of this JVM, against the server stand-in on a free
 * port, and works it as a user does: keys and commands go through the emulator's display.
 */
public final class Emulator {

    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    public static StandInServer server;

    /**
     * With a server the stand-in listens on a free port; without, the setting points at a closed
     * port.
     */
    public static synchronized void start(boolean withServer) throws Exception {
        if (AppManager.getInstance() != null) {
            return;
        }
        if (withServer) {
            server = StandInServer.start(0, "stubs/users.txt");
            server.setReceivedDir("target/received");
            System.setProperty("server", "socket://127.0.0.1:" + server.getPort());
        } else {
            System.setProperty("server", "socket://127.0.0.1:1");
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--impl",
                        "org.microemu.cldc.file.FileSystem", "unnamed.AppManager" });
            }
        });
        thread.setDaemon(true);
        thread.start();
        while (AppManager.getInstance() == null || !(ScreenManager.getTop() instanceof OptionList)) {
            Thread.sleep(50);
        }
        idle();
    }

    /**
     * Waits until no task runs, then lets the event queue empty.
     */
    public static void idle() throws Exception {
        Thread.sleep(150);
        Vector queue = (Vector) field(EventDispatcher.class, "queue");
        for (int i = 0; i < 800 && (Settings.getInstance().progress != null || !queue.isEmpty()); i++) {
            Thread.sleep(25);
        }
        Thread.sleep(60);
        settle();
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(AppManager.getInstance()).getDisplayAccess();
    }

    public static Displayable current() {
        return Display.getDisplay(AppManager.getInstance()).getCurrent();
    }

    /**
     * The current displayable once it is of the type.
     */
    public static Displayable current(Class type) throws Exception {
        for (int i = 0; i < 100 && !type.isInstance(current()); i++) {
            Thread.sleep(20);
        }
        return current();
    }

    public static Widget top() {
        return ScreenManager.getTop();
    }

    public static void press(int keyCode) throws Exception {
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
        settle();
    }

    /**
     * Waits until the emulator has handled the events queued so far.
     */
    private static void settle() throws Exception {
        final boolean[] ran = new boolean[1];
        Display.getDisplay(AppManager.getInstance()).callSerially(new Runnable() {
            public void run() {
                synchronized (ran) {
                    ran[0] = true;
                    ran.notify();
                }
            }
        });
        synchronized (ran) {
            if (!ran[0]) {
                ran.wait(2000);
            }
        }
    }

    /**
     * Selects the entry id of the option list on top and presses fire.
     */
    public static void choose(int id) throws Exception {
        ((OptionList) top()).select(id);
        press(FIRE);
    }

    public static void command(Command command) throws Exception {
        access().commandAction(command, current());
        settle();
    }

    /**
     * Clears the alert on the canvas and returns its text.
     */
    public static String alert() throws Exception {
        String text = ScreenManager.getAlert();
        if (text != null) {
            press(FIRE);
        }
        return text;
    }

    /**
     * Opens the full (1) or single (2) search form from the main menu, fills the given text
     * fields, sets the choices (age range 8, gender 9, online only 10) and presses ok.
     */
    public static ProgressDialog search(int entry, String[] texts, int age, int gender, boolean online) throws Exception {
        mainMenu();
        choose(entry);
        Menu form = (Menu) current(Menu.class);
        for (int i = 0; i < texts.length; i++) {
            ((TextField) form.getItem(i + 1)).setString(texts[i]);
        }
        if (entry == 1) {
            ((ChoiceGroup) form.getItem(8)).setSelectedIndex(age, true);
            ((ChoiceGroup) form.getItem(9)).setSelectedIndex(gender, true);
            ((ChoiceGroup) form.getItem(10)).setSelectedIndex(0, online);
        }
        command(form.okCommand);
        idle();
        return (ProgressDialog) top();
    }

    /**
     * Fires the command of the current displayable that has this label.
     */
    public static void command(String label) throws Exception {
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        commands.setAccessible(true);
        java.util.Vector all = (java.util.Vector) commands.invoke(current(), new Object[0]);
        for (int i = 0; i < all.size(); i++) {
            if (((Command) all.elementAt(i)).getLabel().equals(label)) {
                command((Command) all.elementAt(i));
                return;
            }
        }
        throw new IllegalArgumentException(label);
    }

    /**
     * A private field's value, looked up through the superclasses; a class gives a static one.
     */
    public static Object field(Object object, String name) throws Exception {
        for (Class type = (object instanceof Class) ? (Class) object : object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Back to the main menu, as the search form's back command does.
     */
    public static OptionList mainMenu() throws Exception {
        alert();
        AppManager.reset();
        return (OptionList) top();
    }
}
