/*
 * Opens a stream connection to the given address and starts its own reader thread, which reads
 * frames one by one, turns each into a Packet or a PayloadSource and passes it to Settings. Writes
 * go through dispatch, which puts each message's bytes on the output stream. A failure on either
 * side reports the loss once through Settings and closes the connection, and close sets the flag
 * that the reader loop checks.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket connection: writes each message's frame and hands every frame read back to Settings.
 */
public final class MessageHandler implements Runnable {

    private StreamConnection connection;
    private DataInputStream in;
    private OutputStream out;
    private boolean closed;

    public MessageHandler(String address) throws IOException {
        connection = (StreamConnection) Connector.open(address);
        in = connection.openDataInputStream();
        out = connection.openOutputStream();
        // The reader starts before the constructor returns, so frames can reach Settings at once.
        new Thread(this).start();
    }

    /**
     * Synchronized so that frames sent from different threads are never interleaved on the stream.
     */
    public synchronized void dispatch(Message message) {
        try {
            out.write(message.toBytes());
            out.flush();
        } catch (Exception e) {
            lost();
        }
    }

    public void run() {
        try {
            while (!closed) {
                byte[] head = new byte[6];
                in.readFully(head);
                // Bytes 4-5 of the head give the length of the rest of the frame; a length of 10
                // gives a 16-byte frame.
                byte[] frame = new byte[6 + StreamUtil.readShort(head, 4)];
                System.arraycopy(head, 0, frame, 0, 6);
                in.readFully(frame, 6, frame.length - 6);
                Message message;
                try {
                    message = decode(frame);
                } catch (Exception e) {
                    continue; // a frame that does not parse is skipped
                }
                Settings.getInstance().handleMessage(message);
            }
        } catch (IOException e) {
            lost();
        }
    }

    /**
     * Family 21 is a Packet; any other frame becomes a PayloadSource.
     */
    public static Message decode(byte[] frame) {
        int group = StreamUtil.readShort(frame, 6);
        if (group == 21) {
            return Packet.parse(frame, 0, 0);
        }
        int flags = StreamUtil.readShort(frame, 10);
        // Flags 0x8000 mean an extension follows: a 2-byte length at 16, then its bytes from 18.
        int ext = (flags == 0x8000) ? StreamUtil.readShort(frame, 16) : 0;
        byte[] extra = new byte[ext];
        // With a 4-byte extension the data starts at 16+2+4 = 22; with none it starts at 16 and
        // nothing is copied into extra.
        int start = 16 + (flags == 0x8000 ? 2 + ext : 0);
        System.arraycopy(frame, 18, extra, 0, ext);
        byte[] payload = new byte[frame.length - start];
        System.arraycopy(frame, start, payload, 0, payload.length);
        return new PayloadSource(StreamUtil.readShort(frame, 2), group, StreamUtil.readShort(frame, 8),
                flags, StreamUtil.readLong(frame, 12), extra, payload);
    }

    /**
     * The closed check means only the first failure is reported, whether it comes from the reader
     * or from dispatch.
     */
    private void lost() {
        if (!closed) {
            close();
            Settings.getInstance().send(new ServiceException(190, 2, true));
        }
    }

    public void close() {
        // Set first, so that the IOException the reader gets from the closed stream ends in lost
        // without a second report.
        closed = true;
        try {
            connection.close();
            in.close();
            out.close();
        } catch (IOException e) {
        }
    }
}
