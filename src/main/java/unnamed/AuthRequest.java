/*
 * Sends a six-byte request with the stored user id as a type-2000 packet, then waits for a
 * type-2010 reply. A reply whose leading code is 260 carries a new user id, which is saved to
 * Settings and counted as a success. isDataReady turns true after the first such reply, and
 * isTimedOut turns true once 20 seconds pass after run last sent.
 */
package unnamed;

import java.io.DataInputStream;

public final class AuthRequest extends AbstractNetworkTask
{
    private long lastRequest;
    private int successCount;
    private String userId;
    
    public AuthRequest() {
        super();
        this.successCount = 0;
        this.userId = Settings.getInstance().getUserId();
    }

    public final void run() {
        // The value 1210 goes at offset 0 and the user id, parsed as a long, at offset 2;
        // Long.parseLong throws if the stored id is not a decimal number.
        final byte[] request = new byte[6];
        StreamUtil.writeValue(request, 0, 1210, false);
        StreamUtil.writeValue(request, 2, Long.parseLong(this.userId), false);
        this.dispatch(new Packet(0L, super.owner.getUserId(), 2000, new byte[0], request));
        this.lastRequest = System.currentTimeMillis();
    }

    public final boolean handleMessage(final Message message) {
        boolean handled = false;
        if (message instanceof Packet) {
            final Packet responsePacket = (Packet)message;
            if (responsePacket.getType() != 2010) {
                return false;
            }
            final DataInputStream stream = StreamUtil.toDataInput(responsePacket.getPayload(), 0);
            // A short or malformed payload throws inside the try and is swallowed, so the method
            // then returns false.
            try {
                final int code = StreamUtil.readValue(stream, false);
                // One byte between the code and the string is read and ignored.
                stream.readByte();
                switch (code) {
                    case 260: {
                        final String newUserId = StreamUtil.readString(stream);
                        Settings.getInstance().setUserId(newUserId);
                        ++this.successCount;
                        handled = true;
                        break;
                    }
                }
            }
            catch (Exception ex) {}
        }
        return handled;
    }

    public final boolean isDataReady() {
        return this.successCount > 0;
    }

    public final boolean isTimedOut() {
        return this.lastRequest + 20000L < System.currentTimeMillis();
    }
}
