package unnamed;

/**
 * Receives what the file browser selects.
 */
public interface Navigator {
    void openFile(String path);

    void openFolder(String path);
}
