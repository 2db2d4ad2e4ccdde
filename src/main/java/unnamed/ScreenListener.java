package unnamed;

/**
 * Sees a screen's key events first; returning true consumes the event.
 */
public interface ScreenListener {
    boolean handleEvent(Screen screen, int keyCode, int action, int type);
}
