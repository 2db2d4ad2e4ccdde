package unnamed;

/**
 * Sends a notice of a type about a contact: family 4 subtype 20, the type as request id, the
 * contact's user id after a length byte.
 */
public final class Messenger {

    private Messenger() {
    }

    public static void send(int type, Observer contact) {
        Settings.getInstance().dispatch(new PayloadSource(4, 20, type, Messenger.withLength(contact.getUserId())));
    }

    /**
     * A length byte, then the UTF-8 bytes of the text.
     */
    static byte[] withLength(String text) {
        byte[] bytes = StringUtil.toBytes(text);
        byte[] data = new byte[1 + bytes.length];
        StreamUtil.writeByte(data, 0, bytes.length);
        System.arraycopy(bytes, 0, data, 1, bytes.length);
        return data;
    }
}
