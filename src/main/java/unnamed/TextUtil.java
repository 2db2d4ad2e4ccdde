package unnamed;

/**
 * Looks up the program's texts by key. No text table ships, so a key shows as itself.
 */
public final class TextUtil {

    private TextUtil() {
    }

    public static String text(String key) {
        return key;
    }

    public static String wrap(String key, int mode) {
        return text(key);
    }
}
