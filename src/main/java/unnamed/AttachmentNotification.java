package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AttachmentNotification extends Notification {
    public String sender;
    public String body;
    private InputStream stream;
    public int totalSize;

    public AttachmentNotification(final String text, final Observer owner, final String sender, final String body, final InputStream stream, final int totalSize) {
        super(0L, null, text, 26);
        super.owner = owner;
        this.sender = sender;
        this.body = body;
        this.stream = stream;
        this.totalSize = totalSize;
    }

    /**
     * Chunks carry a one-byte tag then up to 2048 data bytes; e.g. totalSize 5000 gives two
     * 2049-byte chunks and a 905-byte last one. A read failure, or a stream that ends before the
     * chunk is full, throws.
     */
    public final byte[] readChunk(final int chunkIndex) throws IOException {
        byte[] chunk;
        if (chunkIndex < this.totalSize / 2048) {
            chunk = new byte[2049];
        }
        else {
            chunk = new byte[this.totalSize % 2048 + 1];
        }
        StreamUtil.writeByte(chunk, 0, 6);
        // A single read may fill less than the chunk, so reads go on until it is full.
        new DataInputStream(this.stream).readFully(chunk, 1, chunk.length - 1);
        return chunk;
    }

    public final String getBody() {
        return this.body;
    }
}
