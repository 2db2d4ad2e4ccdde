/*
 * Runs one exchange of group 19 commands with a peer. run() sends the opening request that mode
 * selects. Each group 19 code 14 reply passed to handleMessage then advances state and sends the
 * next request. Request bodies come from buildPacket, serializeEntry and serializeEmptyList, and
 * these may assign ids through owner. State 3 marks success and -1 marks failure; isDataReady and
 * isTimedOut read that state and report the outcome through onCommand.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

// Request/response state machine for the group 19 commands.
public final class AuthFlow extends AbstractNetworkTask {

    /**
     * Selects the request sequence: 1 and 5 start with sendHeader, 2 and 3 send one object, and 4
     * is set only by the three-argument constructor. handleMessage may switch 1 to 5 for a single
     * retry.
     */
    private int mode;
    /**
     * -1 means failed and 3 means finished; any other value names the reply awaited next, as
     * matched in handleMessage.
     */
    private int state = 0;
    private Observer source;
    private Directory entry;
    private Directory target;
    /**
     * Nonzero once a reply carried a mapped failure status; after that, replies no longer advance
     * state and isTimedOut reports failure.
     */
    private int errorCode = 0;
    /**
     * Refreshed on each handled reply; isTimedOut fails the flow after 15000 ms pass without one.
     */
    private long lastActivity = System.currentTimeMillis();

    public AuthFlow(Observer source, int flags) {
        mode = flags;
        this.source = source;
        entry = null;
    }
    public AuthFlow(Directory e, int flags) {
        mode = flags;
        source = null;
        entry = e;
    }

    /**
     * Opening request for modes 1 and 5. With an observer, it reserves a value through
     * getValue(0x41) and looks up the matching entry so state 18 can send it. It also gives the
     * observer a fresh id from owner, sends a code 8 request (flagged in mode 5) and waits in
     * state 18. Without an observer it sends the serialized entry and waits in state 11; with
     * neither it fails at once.
     */
    private void sendHeader() {
        byte[] payload;

        if (source != null) {
            int iv = source.getValue(0x41);
            entry = owner.findEntry(iv);
            int seq = owner.nextId();
            source.setId(seq);
            owner.update(source, -65536);
            payload = buildPacket(source, iv, mode == 5);
            state = 18;
        } else {
            if (entry == null) { state = -1; return; }
            payload = serializeEntry(entry);
            state = 11;
        }

        int seq = StreamUtil.nextId();
        dispatch(new PayloadSource(19, 8, seq, payload));
    }

    /**
     * Always mode 4: states 4 and 5 send source against entry and then against target, so all
     * three must be non-null.
     */
    public AuthFlow(Observer source, Directory entry, Directory target) {
        this.source = source;
        this.entry = entry;
        this.target = target;
        mode = 4;
    }

    public final void run() {
        // Every mode except 3 sends an empty code 17 request ahead of its opening request.
        if (mode != 3) {
            sendAbort();
        }

        switch (mode) {
            case 1:
            case 5:
                sendHeader();
                return;

            case 2: {
                byte[] payload;
                if (source != null) {
                    payload = buildPacket(source, 0, false);
                    state = 7;
                } else if (entry != null) {
                    payload = serializeEntry(entry);
                    state = 9;
                } else {
                    state = -1;
                    return;
                }
                int seq = StreamUtil.nextId();
                dispatch(new PayloadSource(19, 10, seq, payload));
                return;
            }

            case 3: {
                byte[] payload;
                if (source != null) {
                    payload = buildPacket(source, 0, false);
                } else if (entry != null) {
                    payload = serializeEntry(entry);
                } else {
                    state = -1;
                    return;
                }
                int seq = StreamUtil.nextId();
                dispatch(new PayloadSource(19, 9, seq, payload));
                // Mode 3 waits in state 1, where the reply finishes the flow without an end
                // request.
                state = 1;
                return;
            }

            case 4: {
                int seq = StreamUtil.nextId();
                byte[] payload = buildPacket(source, entry.getId(), false);
                dispatch(new PayloadSource(19, 9, seq, payload));
                state = 4;
                break;
            }
        }
    }

    private void sendAbort() {
        int seq = StreamUtil.nextId();
        dispatch(new PayloadSource(19, 17, seq, new byte[0]));
    }

    private void sendEnd() {
        int seq = StreamUtil.nextId();
        dispatch(new PayloadSource(19, 18, seq, new byte[0]));
    }

    private void sendDirectory() {
        int seq = StreamUtil.nextId();
        dispatch(new PayloadSource(19, 9, seq, serializeEmptyList()));
    }

    private void sendEntryData(Directory e) {
        int sequence = StreamUtil.nextId();
        dispatch(new PayloadSource(19, 9, sequence, serializeEntry(e)));
    }

    /**
     * Only group 19 code 14 replies are accepted, and the first short of the body is the status.
     * Statuses 2, 3, 10, 12 and 13 map to error codes 154 to 158 and fail the flow; the exception
     * is status 10 in mode 2, which counts as success. Any other status advances the current state
     * and sends the next request. For example, in mode 2 with an entry, state 9 sends the list and
     * moves to 10; the next reply removes the entry, sends the end request and reaches 3.
     */
    public final boolean handleMessage(Message msg) {
        boolean accepted = false;

        if (msg instanceof PayloadSource) {
            PayloadSource m = (PayloadSource) msg;
            if (m.getGroup() == 19 && m.getCode() == 14) {
                int cmd = StreamUtil.readShort(m.getPayload(), 0);
                switch (cmd) {
                    case 2:  errorCode = 154; break;
                    case 3:  errorCode = 155; break;
                    case 10: errorCode = 156; break;
                    case 12: errorCode = 157; break;
                    case 13: errorCode = 158; break;
                }
                accepted = true;

                // Clears the error code set just above, so isTimedOut does not report this reply
                // as a failure.
                if (10 == cmd && 2 == mode) {
                    errorCode = 0;
                    state = 3;
                    return true;
                }

                if (errorCode != 0) {
                    state = -1;
                } else {
                    switch (state) {
                        case 1:
                            if (mode != 3) sendEnd();
                            state = 3;
                            break;
                        case 4: {
                            // Puts owner.nextId() in bits 16 to 30 and 10 in the low bits (<<
                            // binds tighter than & and |). For example, id 3 gives 0x0003000A, and
                            // id 0x8001 loses its top bit to give 0x0001000A.
                            int seq = 0xa | owner.nextId() << 16 & 0x7fff0000;
                            byte[] moveData = buildPacket(source, entry.getId(), false);
                            dispatch(new PayloadSource(19, 10, seq, new byte[0], moveData));
                            // Gives source a new id before state 5 sends it again, this time
                            // against target.
                            source.setId(owner.nextId());
                            state = 5;
                            break;
                        }
                        case 5:
                            source.setValue(65, target.getId());
                            int seq = StreamUtil.nextId();
                            dispatch(new PayloadSource(19, 8, seq, buildPacket(source, target.getId(), mode == 6)));
                            state = 6;
                            break;
                        case 6:
                            sendEntryData(target);
                            state = 14;
                            break;
                        case 7: {
                            // Takes one entry from source before releasing it; with no entry left,
                            // the flow ends without sending entry data.
                            Directory v = source.getGroup();
                            owner.release(source);
                            if (v != null) {
                                sendEntryData(v);
                                state = 8;
                            } else {
                                sendEnd();
                                state = 3;
                            }
                            break;
                        }
                        case 12:
                            // Adds entry to owner, then shares the end step with state 8.
                            owner.addEntry(entry);
                            // fall through
                        case 8:
                            sendEnd();
                            state = 3;
                            break;
                        case 9:
                            sendDirectory();
                            state = 10;
                            break;
                        case 10:
                            owner.removeEntry(entry);
                            state = 3;
                            sendEnd();
                            break;
                        case 11:
                            sendDirectory();
                            state = 12;
                            break;
                        case 14:
                            sendEnd();
                            state = 3;
                            break;
                        case 18:
                            // Status 0 means the header was accepted: the entry is sent and flag
                            // bits are adjusted, with 0x2 set only in mode 5.
                            if (cmd == 0) {
                                sendEntryData(entry);
                                source.setFlag(0x8, false);
                                source.setFlag(0x10, false);
                                source.setFlag(0x2, mode == 5);
                            }
                            sendEnd();
                            if (cmd == 0) {
                                state = 3;
                            } else {
                                // Any other unmapped status in mode 1 retries once as mode 5. In
                                // mode 5 the flow stays in state 18 until a later reply arrives or
                                // the timeout fires.
                                if (mode == 1) {
                                    mode = 5;
                                    sendAbort();
                                    sendHeader();
                                }
                            }
                            break;
                    }
                    lastActivity = System.currentTimeMillis();
                }
            }
        }

        // After a mapped failure, modes other than 3 and 4 still send the end request.
        if (accepted && errorCode != 0) {
            if (mode != 4 && mode != 3) sendEnd();
            lastActivity = System.currentTimeMillis();
        }

        return accepted;
    }

    /**
     * Posts a refresh each time it sees state 3, so repeated calls post repeated refreshes.
     */
    public final boolean isDataReady() {
        boolean r = state == 3;
        if (r) onCommand(1);
        return state == 3;
    }

    /**
     * Code 3 reports failure to owner, using error 154 with detail 3 when no reply supplied an
     * error code, as when run had nothing to send. Code 1 posts a refresh.
     */
    public final void onCommand(int c) {
        switch (c) {
            case 3:
                if (errorCode != 0)
                    owner.send(new ServiceException(errorCode, 0, true));
                else
                    owner.send(new ServiceException(154, 3, true));
                break;
            case 1:
                EventDispatcher.postRefresh();
                break;
        }
    }

    public final boolean isTimedOut() {
        // A recorded error code also forces failure, regardless of the current state.
        if (lastActivity + 15000L < System.currentTimeMillis() || errorCode != 0) {
            state = -1;
        }
        boolean timedOut = state == -1;
        if (timedOut) {
            onCommand(3);
        }
        return timedOut;
    }

    /**
     * -1 marks an observer without an id; the new id is stored on the observer so later
     * serializations reuse it.
     */
    private int ensureId(Observer value) {
        int id = value.getId();
        if (-1 == id) {
            id = owner.nextId();
            value.setId(id);
        }
        return id;
    }

    /**
     * Writes type, entry id, observer id and 0, then a length-prefixed block of option pairs. The
     * block holds (0x66, 0) when flag is set and (0x131, flags) unless mode is 2; in mode 2 with
     * flag false it is empty and its length is 0. An entryId of 0 is replaced by
     * source.getValue(0x41).
     */
    private byte[] buildPacket(Observer source, int entryId, boolean flag) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (entryId == 0) {
            entryId = source.getValue(0x41);
        }

        StreamUtil.writeVar(out, source.getUserId(), true);
        StreamUtil.writeVar(out, entryId, true);
        StreamUtil.writeVar(out, ensureId(source), true);
        StreamUtil.writeVar(out, 0, true);

        ByteArrayOutputStream f = new ByteArrayOutputStream();
        if (flag) {
            StreamUtil.writeVar(f, 0x66, true);
            StreamUtil.writeVar(f, 0, true);
        }

        if (mode != 2) {
            StreamUtil.writeVar(f, 0x131, true);
            StreamUtil.writeVar(f, source.getNick(), true);
        }

        StreamUtil.writeVar(out, f.size(), true);
        try {
            out.write(f.toByteArray(), 0, f.size());
        } catch (Exception e) { }
        return out.toByteArray();
    }

    /**
     * Writes kind, id, 0 and 1, then the child list. For n children that is the length 2n+4, then
     * 0xc8, then 2n, then each child's id; with 3 children it is 10, 200, 6 and three ids. With no
     * children it writes a single 0.
     */
    private byte[] serializeEntry(Directory entry) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeVar(out, entry.getName(), true);
        StreamUtil.writeVar(out, entry.getId(), true);
        StreamUtil.writeVar(out, 0, true);
        StreamUtil.writeVar(out, 1, true);
        Vector identifiers = entry.getChildren();
        int count = identifiers.size();
        if (count != 0) {
            StreamUtil.writeVar(out, (count << 1) + 4, true);
            StreamUtil.writeVar(out, 0xc8, true);
            StreamUtil.writeVar(out, count << 1, true);
            for (int idx = 0; idx < count; idx++) {
                StreamUtil.writeVar(out, ensureId((Observer) identifiers.elementAt(idx)), true);
            }
        } else {
            StreamUtil.writeVar(out, 0, true);
        }
        return out.toByteArray();
    }

    /**
     * Starts with an empty string and 0, 0, 1, then uses serializeEntry's list layout over the ids
     * of every entry in owner's list. The length fields are written even when the list is empty
     * (4, 200, 0).
     */
    private byte[] serializeEmptyList() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Vector entries = owner.getEntries();
        int len = entries.size();
        StreamUtil.writeVar(out, "", true);
        StreamUtil.writeVar(out, 0, true);
        StreamUtil.writeVar(out, 0, true);
        StreamUtil.writeVar(out, 1, true);
        StreamUtil.writeVar(out, (len << 1) + 4, true);
        StreamUtil.writeVar(out, 0xc8, true);
        StreamUtil.writeVar(out, len << 1, true);
        for (int i = 0; i < len; i++) {
            StreamUtil.writeVar(out, ((Directory) entries.elementAt(i)).getId(), true);
        }
        return out.toByteArray();
    }
}
