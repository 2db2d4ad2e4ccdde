/*
 * Holds a frame's family, subtype, request id, optional extension and data, and lays them out as
 * the bytes that MessageHandler.decode reads back.
 */
package unnamed;

/**
 * A frame of a family (group) and subtype (code) with a request id (handle), an optional
 * extension and the data.
 */
public class PayloadSource extends Message {

    protected int group;
    protected int code;
    protected long handle;
    protected byte[] extra;
    protected byte[] payload;

    public PayloadSource(int group, int code, long handle, byte[] payload) {
        this(group, code, handle, new byte[0], payload);
    }

    public PayloadSource(int group, int code, long handle, byte[] extra, byte[] payload) {
        // Frames built here pass id -1 and flags 0; the full constructor keeps neither, so toBytes
        // derives the flags from the extension alone.
        this(-1, group, code, 0, handle, extra, payload);
    }

    public PayloadSource(int id, int group, int code, int flags, long handle, byte[] extra, byte[] payload) {
        this.group = group;
        this.code = code;
        this.handle = handle;
        this.extra = extra;
        this.payload = payload;
    }

    public final int getGroup() {
        return group;
    }

    public final int getCode() {
        return code;
    }

    public final byte[] getPayload() {
        return payload;
    }

    /**
     * The 16-byte header that Packet writes, then the extension (2-byte length first) and the data.
     */
    public byte[] toBytes() {
        // The extension takes its 2-byte length plus its bytes, or nothing when empty; 3 extension
        // bytes and 10 data bytes make 16+5+10 = 31 bytes.
        int ext = extra.length > 0 ? 2 + extra.length : 0;
        byte[] buf = new byte[16 + ext + payload.length];
        StreamUtil.writeByte(buf, 0, 42);
        StreamUtil.writeByte(buf, 1, 2);
        StreamUtil.writeShort(buf, 2, Message.nextSequence());
        // Counts everything after the first 6 bytes, which is how the reader sizes the rest of the
        // frame: 31-6 = 25 in that example.
        StreamUtil.writeShort(buf, 4, buf.length - 6);
        StreamUtil.writeShort(buf, 6, group);
        StreamUtil.writeShort(buf, 8, code);
        // 0x8000 marks that an extension follows, the same value that decode tests.
        StreamUtil.writeShort(buf, 10, extra.length > 0 ? 0x8000 : 0);
        StreamUtil.writeLong(buf, 12, handle);
        if (extra.length > 0) {
            StreamUtil.writeShort(buf, 16, extra.length);
            System.arraycopy(extra, 0, buf, 18, extra.length);
        }
        System.arraycopy(payload, 0, buf, 16 + ext, payload.length);
        return buf;
    }
}
