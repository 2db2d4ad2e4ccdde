/*
 * StandInServer: a stand-in for the messaging server the client talks to.
 * It is NOT the real server. It implements only the small part of the
 * protocol the client uses (user search, short info, the server-side
 * contact list, file chunks and notices), written for local runs and tests.
 *
 * Run: java stubs/server/StandInServer.java [port] [usersFile]
 */
package server;

import java.io.*;
import java.net.*;
import java.util.*;

public final class StandInServer {

    private static final class User {
        long id;
        String nick, first, last, email, city;
        int gender, age;
        boolean auth, online;
    }

    private static final class Group {
        String name = "";
        Vector members = new Vector();
    }

    private static final class Contact {
        String name, nick;
        int groupId;
        boolean awaiting;
    }

    private static final class Roster {
        Hashtable groups = new Hashtable();
        Hashtable contacts = new Hashtable();
    }

    /** An item as sent in family 19 add/update/delete. */
    private static final class Item {
        String name, nick = "";
        int groupId, itemId, type;
        boolean awaiting;
        Vector members = new Vector();
    }

    private static final class Malformed extends Exception {
    }

    /** Reads big- and little-endian values from a byte range; Malformed when it runs out. */
    private static final class Buf {
        final byte[] b;
        int pos;
        final int end;

        Buf(byte[] b, int pos, int end) {
            this.b = b;
            this.pos = pos;
            this.end = end;
        }

        int remaining() {
            return end - pos;
        }

        Buf sub(int n) throws Malformed {
            if (n < 0 || n > remaining()) {
                throw new Malformed();
            }
            pos += n;
            return new Buf(b, pos - n, pos);
        }

        int u8() throws Malformed {
            return b[sub(1).pos] & 0xFF;
        }

        int u16be() throws Malformed {
            return (u8() << 8) | u8();
        }

        int u16le() throws Malformed {
            return u8() | (u8() << 8);
        }

        long u32le() throws Malformed {
            return u16le() | ((long) u16le() << 16);
        }

        String str(int n) throws Malformed {
            Buf s = sub(n);
            try {
                return new String(b, s.pos, n, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e.toString());
            }
        }

        /** 2-LE length counting a trailing 0, the bytes, 0. */
        String lstring() throws Malformed {
            String s = str(u16le());
            return s.endsWith("\0") ? s.substring(0, s.length() - 1) : s;
        }
    }

    private final Vector users = new Vector();
    private final Hashtable rosters = new Hashtable();
    private final Vector sockets = new Vector();
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private volatile boolean running = true;
    private String receivedDir = "received";

    public static StandInServer start(int port, String usersFile) throws IOException {
        final StandInServer s = new StandInServer();
        s.load(usersFile);
        s.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        s.acceptThread = new Thread(new Runnable() {
            public void run() {
                s.acceptLoop();
            }
        }, "stand-in-accept");
        s.acceptThread.setDaemon(true);
        s.acceptThread.start();
        return s;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void setReceivedDir(String dir) {
        receivedDir = dir;
    }

    public void stop() {
        running = false;
        close(serverSocket);
        Vector copy = (Vector) sockets.clone();
        for (int i = 0; i < copy.size(); i++) {
            close((Socket) copy.elementAt(i));
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5190;
        StandInServer s = start(port, args.length > 1 ? args[1] : "stubs/users.txt");
        System.out.println("listening on 127.0.0.1:" + s.getPort());
        s.acceptThread.join();
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void load(String file) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                if (f.length != 10) {
                    throw new IOException(file + ": expected 10 fields in: " + line);
                }
                User u = new User();
                u.id = Long.parseLong(f[0].trim());
                u.nick = f[1];
                u.first = f[2];
                u.last = f[3];
                u.email = f[4];
                u.city = f[5];
                u.gender = Integer.parseInt(f[6].trim());
                u.age = Integer.parseInt(f[7].trim());
                u.auth = "1".equals(f[8].trim());
                u.online = "1".equals(f[9].trim());
                users.addElement(u);
            }
        } finally {
            r.close();
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket sock = serverSocket.accept();
                sockets.addElement(sock);
                Thread t = new Thread(new Conn(sock), "stand-in-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    System.out.println("accept failed: " + e);
                }
            }
        }
    }

    private static void be16(ByteArrayOutputStream o, int v) {
        o.write(v >> 8);
        o.write(v);
    }

    private static void le16(ByteArrayOutputStream o, int v) {
        o.write(v);
        o.write(v >> 8);
    }

    private static void le32(ByteArrayOutputStream o, long v) {
        le16(o, (int) v);
        le16(o, (int) (v >> 16));
    }

    /** 2-LE length counting a trailing 0, the bytes, 0. */
    private static void lstring(ByteArrayOutputStream o, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        le16(o, b.length + 1);
        o.write(b);
        o.write(0);
    }

    private User findUser(String id) {
        for (int i = 0; i < users.size(); i++) {
            User u = (User) users.elementAt(i);
            if (String.valueOf(u.id).equals(id)) {
                return u;
            }
        }
        return null;
    }

    private Roster roster(String account) {
        Roster r = (Roster) rosters.get(account);
        if (r == null) {
            r = new Roster();
            r.groups.put(Integer.valueOf(0), new Group());
            rosters.put(account, r);
        }
        return r;
    }

    private static int[] sortedKeys(Hashtable h) {
        int[] keys = new int[h.size()];
        int i = 0;
        for (Enumeration e = h.keys(); e.hasMoreElements(); ) {
            keys[i++] = ((Integer) e.nextElement()).intValue();
        }
        Arrays.sort(keys);
        return keys;
    }

    /** The account's contact list as text, one line per group or contact. */
    public synchronized String list(String account) {
        Roster r = roster(account);
        StringBuffer sb = new StringBuffer();
        int[] keys = sortedKeys(r.groups);
        for (int i = 0; i < keys.length; i++) {
            Group g = (Group) r.groups.get(Integer.valueOf(keys[i]));
            sb.append("group ").append(keys[i]).append(" \"").append(g.name).append('"');
            for (int m = 0; m < g.members.size(); m++) {
                sb.append(m == 0 ? " members " : " ").append(g.members.elementAt(m));
            }
            sb.append('\n');
        }
        keys = sortedKeys(r.contacts);
        for (int i = 0; i < keys.length; i++) {
            Contact c = (Contact) r.contacts.get(Integer.valueOf(keys[i]));
            sb.append("contact ").append(keys[i]).append(" in ").append(c.groupId).append(' ')
                .append(c.name).append(" \"").append(c.nick).append(c.awaiting ? "\" awaiting\n" : "\"\n");
        }
        return sb.toString();
    }

    /** Applies add (8), update (9) or delete (10) to the account's list; returns the status. */
    private synchronized int apply(String account, int op, Item it) {
        Roster r = roster(account);
        if (it.type == 1) {
            Integer key = Integer.valueOf(it.groupId);
            Group g = (Group) r.groups.get(key);
            if (op == 8) {
                if (g != null) {
                    return 3;
                }
                g = new Group();
                r.groups.put(key, g);
            } else if (g == null) {
                return 2;
            } else if (op == 10) {
                if (it.groupId != 0) {
                    r.groups.remove(key);
                }
                return 0;
            }
            g.name = it.name;
            g.members = it.members;
            return 0;
        }
        Integer key = Integer.valueOf(it.itemId);
        Contact c = (Contact) r.contacts.get(key);
        if (op == 8) {
            for (Enumeration e = r.contacts.elements(); c == null && e.hasMoreElements(); ) {
                Contact other = (Contact) e.nextElement();
                if (other.name.equals(it.name)) {
                    c = other;
                }
            }
            if (c != null) {
                return 3;
            }
            User u = findUser(it.name);
            if (u != null && u.auth && !it.awaiting) {
                return 14;
            }
            c = new Contact();
            r.contacts.put(key, c);
        } else if (c == null) {
            return 2;
        } else if (op == 10) {
            r.contacts.remove(key);
            return 0;
        }
        c.name = it.name;
        c.groupId = it.groupId;
        c.nick = it.nick;
        c.awaiting = it.awaiting;
        return 0;
    }

    /** Removes every contact named account from user's list; returns the removed item ids. */
    private synchronized Vector dropContact(String user, String account) {
        Roster r = roster(user);
        Vector removed = new Vector();
        int[] keys = sortedKeys(r.contacts);
        for (int i = 0; i < keys.length; i++) {
            Integer key = Integer.valueOf(keys[i]);
            if (((Contact) r.contacts.get(key)).name.equals(account)) {
                r.contacts.remove(key);
                removed.addElement(key);
            }
        }
        return removed;
    }

    private static Item parseItem(Buf d) throws Malformed {
        Item it = new Item();
        it.name = d.str(d.u16be());
        it.groupId = d.u16be();
        it.itemId = d.u16be();
        it.type = d.u16be();
        if (it.type != 0 && it.type != 1) {
            throw new Malformed();
        }
        Buf t = d.sub(d.u16be());
        while (t.remaining() > 0) {
            int tag = t.u16be();
            Buf v = t.sub(t.u16be());
            if (tag == 0x131) {
                it.nick = v.str(v.remaining());
            } else if (tag == 0x66) {
                it.awaiting = true;
            } else if (tag == 0xC8) {
                while (v.remaining() > 0) {
                    it.members.addElement(Integer.valueOf(v.u16be()));
                }
            }
        }
        return it;
    }

    private static final int[] FIELD_TAGS = {0x5401, 0x4001, 0x4A01, 0x5E01, 0x9001};

    /** Search criteria from a 5F 05 request. */
    private static final class Query {
        long id = -1;
        String[] fields = new String[5]; // nick, first, last, email, city (FIELD_TAGS order)
        String keyword;
        int minAge = -1, maxAge, gender;
        boolean onlineOnly;

        boolean matches(User u) {
            String[] uf = {u.nick, u.first, u.last, u.email, u.city};
            boolean kw = keyword == null;
            for (int i = 0; i < uf.length; i++) {
                if (fields[i] != null && !fields[i].equalsIgnoreCase(uf[i])) {
                    return false;
                }
                kw = kw || uf[i].toLowerCase().indexOf(keyword.toLowerCase()) >= 0;
            }
            return kw && (id < 0 || id == u.id) && (minAge < 0 || (minAge <= u.age && u.age <= maxAge))
                && (gender == 0 || gender == u.gender) && (!onlineOnly || u.online);
        }
    }

    /** One client connection: reads frames in a loop and answers them. */
    private final class Conn implements Runnable {
        private final Socket socket;
        private DataOutputStream out;
        private String account = "0";
        private boolean accountSet;
        private int seq;

        Conn(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                byte[] head = new byte[6];
                while (true) {
                    in.readFully(head);
                    if (head[0] != 0x2A) {
                        throw new IOException("frame does not start with 2A");
                    }
                    byte[] rest = new byte[((head[4] & 0xFF) << 8) | (head[5] & 0xFF)];
                    in.readFully(rest);
                    handleFrame(rest);
                }
            } catch (EOFException e) {
                System.out.println("[" + account + "] connection closed");
            } catch (IOException e) {
                if (running) {
                    System.out.println("[" + account + "] connection error: " + e);
                }
            } finally {
                sockets.removeElement(socket);
                close(socket);
            }
        }

        private synchronized void send(int family, int subtype, byte[] data) throws IOException {
            out.writeByte(0x2A);
            out.writeByte(2);
            out.writeShort(seq++);
            out.writeShort(10 + data.length);
            out.writeShort(family);
            out.writeShort(subtype);
            out.writeShort(0);
            out.writeInt(0);
            out.write(data);
            out.flush();
        }

        private void handleFrame(byte[] frame) throws IOException {
            Buf b = new Buf(frame, 0, frame.length);
            String what;
            int family = -1, subtype = -1;
            boolean changed = false;
            try {
                family = b.u16be();
                subtype = b.u16be();
                int flags = b.u16be();
                long reqId = ((long) b.u16be() << 16) | b.u16be();
                if ((flags & 0x8000) != 0) {
                    b.sub(b.u16be());
                }
                if (family == 21) {
                    what = handle21(subtype, b);
                } else if (family == 19) {
                    what = handle19(subtype, b);
                    changed = what.endsWith("status 0");
                } else if (family == 4) {
                    what = handle4(subtype, reqId, b);
                } else {
                    what = "ignored";
                }
            } catch (Malformed e) {
                what = "malformed, ignored";
            }
            System.out.println("[" + account + "] " + family + "/" + subtype + " " + what);
            if (changed) {
                System.out.print("list of " + account + ":\n" + list(account));
            }
        }

        private String handle21(int subtype, Buf d) throws Malformed, IOException {
            if (subtype != 2) {
                return "ignored";
            }
            int start = d.pos;
            d.u16be();
            int end = Math.min(d.end, start + 4 + d.u16be());
            d.u16le();
            long acct = d.u32le();
            int type = d.u16le();
            int reqSeq = d.u16le();
            if (!accountSet) {
                account = String.valueOf(acct);
                accountSet = true;
            }
            if (type != 2000 || end < d.pos) {
                return "type " + type + " ignored";
            }
            Buf p = new Buf(d.b, d.pos, end);
            int kind = p.u16be();
            if (kind == 0x5F05) {
                return search(acct, reqSeq, p);
            } else if (kind != 0xBA04) {
                return "request " + Integer.toHexString(kind) + " ignored";
            }
            long id = p.u32le();
            boolean found = findUser(String.valueOf(id)) != null;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            be16(o, 0x0401);
            o.write(found ? 10 : 0x14);
            lstring(o, found ? String.valueOf(id) : "");
            answer21(acct, reqSeq, o.toByteArray());
            return "short info " + id + (found ? " found" : " not found");
        }

        private String search(long acct, int reqSeq, Buf p) throws Malformed, IOException {
            Query q = new Query();
            while (p.remaining() > 0) {
                int tag = p.u16be();
                Buf v = p.sub(p.u16le());
                if (tag == 0x3601) {
                    q.id = v.u32le();
                } else if (tag == 0x2602) {
                    q.keyword = v.lstring();
                } else if (tag == 0x6801) {
                    q.minAge = v.u16le();
                    q.maxAge = v.u16le();
                } else if (tag == 0x7C01) {
                    q.gender = v.u8();
                } else if (tag == 0x3002) {
                    q.onlineOnly = v.u8() == 1;
                }
                for (int i = 0; i < FIELD_TAGS.length; i++) {
                    if (tag == FIELD_TAGS[i]) {
                        q.fields[i] = v.lstring();
                    }
                }
            }
            Vector found = new Vector();
            for (int i = 0; i < users.size(); i++) {
                if (q.matches((User) users.elementAt(i))) {
                    found.addElement(users.elementAt(i));
                }
            }
            if (found.size() == 0) {
                answer21(acct, reqSeq, new byte[] {(byte) 0xAE, 1, 0x14, 4, 0, 0, 0, 0, 0});
                return "search: no match";
            }
            for (int i = 0; i < found.size(); i++) {
                User u = (User) found.elementAt(i);
                ByteArrayOutputStream r = new ByteArrayOutputStream();
                le32(r, u.id);
                lstring(r, u.nick);
                lstring(r, u.first);
                lstring(r, u.last);
                lstring(r, u.email);
                r.write(u.auth ? 0 : 1);
                le16(r, u.online ? 1 : 0);
                r.write(u.gender);
                le16(r, u.age);
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                be16(o, i == found.size() - 1 ? 0xAE01 : 0xA401);
                o.write(10);
                le16(o, r.size());
                r.writeTo(o);
                answer21(acct, reqSeq, o.toByteArray());
            }
            return "search: " + found.size() + " match(es)";
        }

        private void answer21(long acct, int reqSeq, byte[] payload) throws IOException {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            be16(o, 1);
            be16(o, 10 + payload.length);
            le16(o, 8 + payload.length);
            le32(o, acct);
            le16(o, 2010);
            le16(o, reqSeq);
            o.write(payload);
            send(21, 3, o.toByteArray());
        }

        private String handle19(int subtype, Buf d) throws Malformed, IOException {
            if (subtype == 17 || subtype == 18) {
                return subtype == 17 ? "begin" : "end";
            } else if (subtype == 22) {
                String user = d.str(d.u8());
                return "drop me from " + user + ": removed item(s) " + dropContact(user, account);
            } else if (subtype < 8 || subtype > 10) {
                return "ignored";
            }
            int status;
            String name = "item";
            try {
                Item it = parseItem(d);
                name = (it.type == 1 ? "group " + it.groupId : "contact " + it.itemId) + " \"" + it.name + "\"";
                status = apply(account, subtype, it);
            } catch (Malformed e) {
                status = 10;
            }
            send(19, 14, new byte[] {(byte) (status >> 8), (byte) status});
            return (subtype == 8 ? "add " : subtype == 9 ? "update " : "delete ") + name + " -> status " + status;
        }

        private String handle4(int subtype, long reqId, Buf d) throws Malformed, IOException {
            if (subtype == 20) {
                return "notice type " + reqId + " for " + d.str(d.u8());
            } else if (subtype != 6) {
                return "ignored";
            }
            String user = d.str(d.u8());
            String name = d.str(d.u8());
            d.u8(); // tag byte (6) before the file bytes
            File dir = new File(receivedDir);
            dir.mkdirs();
            File f = new File(dir, new File(user).getName() + "-" + new File(name).getName());
            FileOutputStream fo = new FileOutputStream(f, reqId != 0);
            try {
                fo.write(d.b, d.pos, d.remaining());
            } finally {
                fo.close();
            }
            return "file chunk " + reqId + " from " + user + ": " + f.getPath() + " now " + f.length() + " bytes";
        }
    }
}
