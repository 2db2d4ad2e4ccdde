/*
 * Packs integers into frame buffers and output streams and reads them back, in 2-byte or 4-byte
 * form with the byte order chosen by each call. The string helpers put a length prefix before
 * UTF-8 bytes, with or without a trailing 0, and rely on BinaryText to drop that 0 on reading. The
 * stream writers all go through write, so a failed write throws nothing to the caller. The class
 * also hands out a shared id counter and offers parsing, splitting and image scaling.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Byte helpers for the frames: "Short" and "Int" forms are 2 bytes, "Long" forms 4 bytes; a false
 * order argument means little-endian.
 */
public final class StreamUtil {

    /**
     * Shared by every caller of nextId; 0 means no id has been handed out yet.
     */
    private static int lastId = 0;

    private StreamUtil() {
    }

    public static void writeByte(byte[] buf, int off, int v) {
        buf[off] = (byte) v;
    }

    public static void writeShort(byte[] buf, int off, int v) {
        buf[off] = (byte) (v >> 8);
        buf[off + 1] = (byte) v;
    }

    public static void writeInt(byte[] buf, int off, int v, boolean bigEndian) {
        writeValue(buf, off, v, bigEndian);
    }

    public static void writeLong(byte[] buf, int off, long v) {
        writeValue(buf, off, v, true);
    }

    public static void writeLong(byte[] buf, int off, long v, boolean bigEndian) {
        writeValue(buf, off, v, bigEndian);
    }

    public static void writeLong(OutputStream out, long v, boolean bigEndian) {
        byte[] buf = new byte[4];
        writeValue(buf, 0, v, bigEndian);
        write(out, buf);
    }

    /**
     * Keeps only the low 16 bits; 0x1234 becomes 12 34 big-endian or 34 12 little-endian.
     */
    public static void writeValue(byte[] buf, int off, int v, boolean bigEndian) {
        buf[off + (bigEndian ? 0 : 1)] = (byte) (v >> 8);
        buf[off + (bigEndian ? 1 : 0)] = (byte) v;
    }

    /**
     * Byte i is bits 8i to 8i+7, so 0x01020304 becomes 01 02 03 04 big-endian or 04 03 02 01
     * little-endian; bits above 32 are dropped.
     */
    public static void writeValue(byte[] buf, int off, long v, boolean bigEndian) {
        for (int i = 0; i < 4; i++) {
            buf[off + (bigEndian ? 3 - i : i)] = (byte) (v >> (8 * i));
        }
    }

    public static void writeValue(OutputStream out, int v, boolean bigEndian) {
        byte[] buf = new byte[2];
        writeValue(buf, 0, v, bigEndian);
        write(out, buf);
    }

    public static void writeValue(OutputStream out, int v) {
        write(out, new byte[] { (byte) v });
    }

    /**
     * An IOException is swallowed here, so the public stream writers never report one.
     */
    private static void write(OutputStream out, byte[] buf) {
        try {
            out.write(buf, 0, buf.length);
        } catch (IOException e) {
        }
    }

    public static int readShort(byte[] buf, int off) {
        return (buf[off] & 0xFF) << 8 | (buf[off + 1] & 0xFF);
    }

    /**
     * The result is unsigned, from 0 to 65535, in either byte order.
     */
    public static int readInt(byte[] buf, int off, boolean bigEndian) {
        return bigEndian ? readShort(buf, off) : readValue(buf, off, false);
    }

    public static long readLong(byte[] buf, int off) {
        // The cast comes before the shift so that a high half of 0x8000 or more does not turn the
        // int negative.
        return (long) readShort(buf, off) << 16 | readShort(buf, off + 2);
    }

    public static long readLongOrdered(byte[] buf, int off, boolean bigEndian) {
        if (bigEndian) {
            return readLong(buf, off);
        }
        // In little-endian form the low half comes first at off and the high half follows at
        // off+2.
        return (long) readValue(buf, off + 2, false) << 16 | readValue(buf, off, false);
    }

    public static int readValue(byte[] buf, int off) {
        return buf[off] & 0xFF;
    }

    public static int readValue(byte[] buf, int off, boolean bigEndian) {
        if (bigEndian) {
            return readShort(buf, off);
        }
        return (buf[off + 1] & 0xFF) << 8 | (buf[off] & 0xFF);
    }

    public static int readValue(DataInputStream in, boolean bigEndian) throws IOException {
        // Throws EOFException when fewer than two bytes remain.
        int first = in.readUnsignedByte();
        int second = in.readUnsignedByte();
        return bigEndian ? first << 8 | second : second << 8 | first;
    }

    /**
     * A 2-byte little-endian length that counts a trailing 0, then the bytes.
     */
    public static String readString(DataInputStream in) throws IOException {
        // For "ab" the length is 3, the bytes are a, b and 0, and the result is "ab".
        byte[] buf = new byte[readValue(in, false)];
        in.readFully(buf);
        return BinaryText.readString(buf, 0, buf.length);
    }

    /**
     * Tag, then the length of the rest, then the string as length (counting the 0), bytes, 0.
     */
    public static void writeString(int tag, OutputStream out, String s) {
        byte[] bytes = StringUtil.toBytes(s);
        writeValue(out, tag, true);
        // The rest is 2 length bytes, the text and the 0, so "ab" gives 05 00, then 03 00, a, b
        // and 00.
        writeValue(out, bytes.length + 3, false);
        writeValue(out, bytes.length + 1, false);
        write(out, bytes);
        writeValue(out, 0);
    }

    public static void writeVar(OutputStream out, int v, boolean bigEndian) {
        writeValue(out, v, bigEndian);
    }

    /**
     * Unlike writeString, the length does not count a terminator and no 0 follows.
     */
    public static void writeVar(OutputStream out, String s, boolean bigEndian) {
        byte[] bytes = StringUtil.toBytes(s);
        writeValue(out, bytes.length, bigEndian);
        write(out, bytes);
    }

    public static synchronized int nextId() {
        // The mask keeps ids non-negative; after 0x7FFFFFFF the next id is 0.
        lastId = (lastId + 1) & 0x7FFFFFFF;
        return lastId;
    }

    /**
     * A null or non-numeric string yields def.
     */
    public static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Empty parts are kept: "a,,b" gives a, "" and b, and "" gives one empty part.
     */
    public static String[] split(String s, char ch) {
        Vector parts = new Vector();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(ch, start)) >= 0) {
            parts.addElement(s.substring(start, pos));
            start = pos + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static DataInputStream toDataInput(byte[] buf, int off) {
        return new DataInputStream(new ByteArrayInputStream(buf, off, buf.length - off));
    }

    /**
     * Nearest-neighbour scaling to exactly width by height.
     */
    public static Image scaleImage(Image image, int width, int height, boolean processAlpha) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] src = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // For each target pixel the source pixel is taken by proportion: with w=4 and
                // width=2, x=0 reads column 0 and x=1 reads column 2.
                dst[y * width + x] = src[(y * h / height) * w + x * w / width];
            }
        }
        return Image.createRGBImage(dst, width, height, processAlpha);
    }
}
