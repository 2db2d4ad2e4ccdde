package unnamed;

/**
 * UTF-8 text read out of a byte buffer.
 */
public final class BinaryText {

    private BinaryText() {
    }

    /**
     * Decodes len bytes at off; a trailing 0 byte is dropped.
     */
    public static String readString(byte[] buf, int off, int len) {
        if (len > 0 && buf[off + len - 1] == 0) {
            len--;
        }
        try {
            return new String(buf, off, len, "UTF-8");
        } catch (Exception e) {
            return new String(buf, off, len);
        }
    }
}
