/*
 * Network task that sends a text string as one length byte followed by its bytes; it is ready at
 * once and never times out.
 */
package unnamed;

/**
 * Packet carrying a text string, prefixed by its length
 */
public final class TextPacket extends AbstractNetworkTask {

    private String text;

    public TextPacket(String text) {
        this.text = text;
    }

    public final void run() {
        byte[] bytes = StringUtil.toBytes(text);
        // For "abc", bytes has 3 entries, data has 4, and data[0] holds 3.
        byte[] data = new byte[1 + bytes.length];
        StreamUtil.writeByte(data, 0, bytes.length);
        System.arraycopy(bytes, 0, data, 1, bytes.length);
        dispatch(new PayloadSource(
                19,
                22,
                3L,
                data));
    }

    public final boolean handleMessage(Message response) {
        return false;
    }

    public final boolean isDataReady() { return true; }
    public final boolean isTimedOut() { return false; }
}
