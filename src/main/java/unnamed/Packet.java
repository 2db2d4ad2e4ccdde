/*
 * Encodes and decodes one framed message. toBytes lays out a fixed header, an optional
 * length-prefixed extension, and a record holding a timestamp, checksum, method and the payload.
 * parse reads the same layout back from a buffer at a given offset. The timestamp is kept as a
 * decimal string and converted to and from a long only when bytes are written or read. The 0x8000
 * flag at byte 10 tells both sides whether the extension is present, and its presence shifts every
 * later field by 2 plus its length.
 */
package unnamed;

public final class Packet extends PayloadSource {

    private String timestamp;
    private int checksum;
    private int method;

    private Packet(int id, long fd, int len, int flags, String ts, int cs, byte[] ext, byte[] body) {
        super(id, 21, 2, len, fd, ext, body);
        method = flags;
        timestamp = ts;
        checksum = cs;
    }

    public Packet(long fd, int len, String ts, int cs, byte[] ext, byte[] body) {
        this(-1, fd, 0, len, ts, cs, ext, body);
    }

    public Packet(long fd, String ts, int cs, byte[] ext, byte[] body) {
        this(-1, fd, 0, -1, ts, cs, ext, body);
    }

    public final void setMethod(int m) { method = m; }

    public final int getType() { return checksum; }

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
            // Long.parseLong throws NumberFormatException if timestamp is not a decimal number.
            StreamUtil.writeLong(buf, 24 + extra.length, Long.parseLong(timestamp), false);
            StreamUtil.writeInt(buf, 28 + extra.length, checksum, false);
            StreamUtil.writeInt(buf, 30 + extra.length, method, false);
            System.arraycopy(payload, 0, buf, 32 + extra.length, payload.length);
        } else {
            StreamUtil.writeShort(buf, 16, 1);
            StreamUtil.writeShort(buf, 18, 10 + payload.length);
            StreamUtil.writeInt(buf, 20, 8 + payload.length, false);
            StreamUtil.writeLong(buf, 22, Long.parseLong(timestamp), false);
            StreamUtil.writeInt(buf, 26, checksum, false);
            StreamUtil.writeInt(buf, 28, method, false);
            System.arraycopy(payload, 0, buf, 30, payload.length);
        }

        return buf;
    }

    /**
     * Checks the size field before copying. Under 24 fails with detail 3; with the extension flag,
     * under 26 fails with detail 4 and under 26 plus the extension size fails with detail 5. The
     * body length is the size field less 24, or less 26 and the extension size; for example, size
     * 29 without an extension gives a 5-byte body at offset+30. The short at offset+2 becomes the
     * id, and the flags and method fields go to the constructor's len and flags slots, the latter
     * stored as method.
     */
    public static Message parse(byte[] data, int offset, int version) {
        try {
            int magic = StreamUtil.readShort(data, offset + 2);
            int totalSize = StreamUtil.readShort(data, offset + 4);
            if (totalSize < 24) {
                throw new ServiceException(0x89, 3);
            }

            int flags = StreamUtil.readShort(data, offset + 10);
            long fd = StreamUtil.readLong(data, offset + 12);

            byte[] extra;
            String ts;
            int cs;
            int method;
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
                ts = String.valueOf(StreamUtil.readLongOrdered(data, offset + 16 + 6 + 2 + extraSize, false));
                cs = StreamUtil.readInt(data, offset + 16 + 10 + 2 + extraSize, false);
                method = StreamUtil.readInt(data, offset + 16 + 12 + 2 + extraSize, false);
                body = new byte[totalSize - 10 - 14 - 2 - extraSize];
                System.arraycopy(data, offset + 16 + 14 + 2 + extraSize, body, 0, totalSize - 10 - 14 - 2 - extraSize);
            } else {
                ts = String.valueOf(StreamUtil.readLongOrdered(data, offset + 16 + 6, false));
                cs = StreamUtil.readInt(data, offset + 16 + 10, false);
                method = StreamUtil.readInt(data, offset + 16 + 12, false);
                extra = new byte[0];
                body = new byte[totalSize - 10 - 14];
                System.arraycopy(data, offset + 16 + 14, body, 0, totalSize - 10 - 14);
            }

            return new Packet(magic, fd, flags, method, ts, cs, extra, body);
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
