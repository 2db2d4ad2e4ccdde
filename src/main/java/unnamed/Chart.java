package unnamed;

/**
 * Keeps the chosen line style (option 93).
 */
public final class Chart {
    public void setLineStyle(byte style) {
        ConfigStore.setInt(93, style);
        ConfigStore.save();
    }
}
