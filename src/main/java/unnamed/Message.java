/*
 * Gives each frame a byte form and a shared sequence number that wraps from 65535 to 0.
 */
package unnamed;

/**
 * One frame of the connection.
 */
public abstract class Message {

    private static int sequence = 0;

    public abstract byte[] toBytes();

    public static synchronized int nextSequence() {
        sequence = (sequence + 1) & 0xFFFF;
        return sequence;
    }
}
