/*
 * Encodes and decodes one framed message. toBytes lays out a fixed header, an optional
 * length-prefixed extension, and a record holding the account's user id, the type, a sequence
 * number and the payload. parse reads the same layout back from a buffer at a given offset. The
 * user id is kept as a decimal string and converted to and from a long only when bytes are written
 * or read. The 0x8000
 * flag at byte 10 tells both sides whether the extension is present, and its presence shifts every
 * later field by 2 plus its length.
 */
package unnamed;

public final class Packet extends PayloadSource {

    private String userId;
    private int type;
    private int sequence;

    private Packet(int id, long handle, int flags, int sequence, String userId, int type, byte[] extra, byte[] payload) {
        super(id, 21, 2, flags, handle, extra, payload);
        this.sequence = sequence;
        this.userId = userId;
        this.type = type;
    }

    public Packet(long handle, int sequence, String userId, int type, byte[] extra, byte[] payload) {
        this(-1, handle, 0, sequence, userId, type, extra, payload);
    }

    public Packet(long handle, String userId, int type, byte[] extra, byte[] payload) {
        this(-1, handle, 0, -1, userId, type, extra, payload);
    }

    public final void setSequence(int sequence) { this.sequence = sequence; }

    public final int getType() { return type; }

    /**
     * Example: a 5-byte payload without an extension gives 35 bytes, a length field of 29, and
     * record size fields of 15 and 13. A 4-byte extension adds 6 bytes and shifts every later
     * field by 6.
     */
    public final byte[] toBytes() {
        int total = 30 + payload.length + (extra.length > 0 ? 2 + extra.length : 0);
        byte[] buf = new byte[total];

        StreamUtil.writeByte(buf, 0, 42);
        StreamUtil.writeByte(buf, 1, 2);
        StreamUtil.writeShort(buf, 2, Message.nextSequence());
        // The length field counts every byte after the first six, so the buffer is always this
        // value plus 6 long.
        StreamUtil.writeShort(buf, 4, 24 + payload.length + (extra.length > 0 ? 2 + extra.length : 0));
        StreamUtil.writeShort(buf, 6, group);
        StreamUtil.writeShort(buf, 8, code);
        StreamUtil.writeShort(buf, 10, extra.length > 0 ? 0x8000 : 0);
        StreamUtil.writeLong(buf, 12, handle);

        if (extra.length > 0) {
            StreamUtil.writeShort(buf, 16, extra.length);
            System.arraycopy(extra, 0, buf, 18, extra.length);
            StreamUtil.writeShort(buf, 18 + extra.length, 1);
            StreamUtil.writeShort(buf, 20 + extra.length, 10 + payload.length);
            StreamUtil.writeInt(buf, 22 + extra.length, 8 + payload.length, false);
            // Long.parseLong throws NumberFormatException if userId is not a decimal number.
            StreamUtil.writeLong(buf, 24 + extra.length, Long.parseLong(userId), false);
            StreamUtil.writeInt(buf, 28 + extra.length, type, false);
            StreamUtil.writeInt(buf, 30 + extra.length, sequence, false);
            System.arraycopy(payload, 0, buf, 32 + extra.length, payload.length);
        } else {
            StreamUtil.writeShort(buf, 16, 1);
            StreamUtil.writeShort(buf, 18, 10 + payload.length);
            StreamUtil.writeInt(buf, 20, 8 + payload.length, false);
            StreamUtil.writeLong(buf, 22, Long.parseLong(userId), false);
            StreamUtil.writeInt(buf, 26, type, false);
            StreamUtil.writeInt(buf, 28, sequence, false);
            System.arraycopy(payload, 0, buf, 30, payload.length);
        }

        return buf;
    }

    /**
     * Checks the size field before copying. Under 24 fails with detail 3; with the extension flag,
     * under 26 fails with detail 4 and under 26 plus the extension size fails with detail 5. The
     * body length is the size field less 24, or less 26 and the extension size; for example, size
     * 29 without an extension gives a 5-byte body at offset+30. The short at offset+2 becomes the
     * id; the flags and sequence fields go to the constructor as they are.
     */
    public static Message parse(byte[] data, int offset, int version) {
        try {
            int id = StreamUtil.readShort(data, offset + 2);
            int totalSize = StreamUtil.readShort(data, offset + 4);
            if (totalSize < 24) {
                throw new ServiceException(0x89, 3);
            }

            int flags = StreamUtil.readShort(data, offset + 10);
            long handle = StreamUtil.readLong(data, offset + 12);

            byte[] extra;
            String userId;
            int type;
            int sequence;
            byte[] body;

            if (flags == 0x8000) {
                if (totalSize < 26) {
                    throw new ServiceException(0x89, 4);
                }

                int extraSize = StreamUtil.readShort(data, offset + 16);
                if (totalSize < 26 + extraSize) {
                    throw new ServiceException(0x89, 5);
                }

                extra = new byte[extraSize];
                System.arraycopy(data, offset + 16 + 2, extra, 0, extraSize);
                userId = String.valueOf(StreamUtil.readLongOrdered(data, offset + 16 + 6 + 2 + extraSize, false));
                type = StreamUtil.readInt(data, offset + 16 + 10 + 2 + extraSize, false);
                sequence = StreamUtil.readInt(data, offset + 16 + 12 + 2 + extraSize, false);
                body = new byte[totalSize - 10 - 14 - 2 - extraSize];
                System.arraycopy(data, offset + 16 + 14 + 2 + extraSize, body, 0, totalSize - 10 - 14 - 2 - extraSize);
            } else {
                userId = String.valueOf(StreamUtil.readLongOrdered(data, offset + 16 + 6, false));
                type = StreamUtil.readInt(data, offset + 16 + 10, false);
                sequence = StreamUtil.readInt(data, offset + 16 + 12, false);
                extra = new byte[0];
                body = new byte[totalSize - 10 - 14];
                System.arraycopy(data, offset + 16 + 14, body, 0, totalSize - 10 - 14);
            }

            return new Packet(id, handle, flags, sequence, userId, type, extra, body);
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw keyword only lets the compiler see that the
            // method ends here.
            throw sneakyThrow(t);
        }
    }

    // rethrows any failure unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
