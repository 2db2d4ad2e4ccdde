/*
 * Runs one exchange of group 19 commands with a peer. run() sends the opening request that mode
 * selects. Each group 19 code 14 reply passed to handleMessage then advances state and sends the
 * next request. Request bodies come from serializeContact, serializeGroup and serializeGroupList,
 * and these may assign ids through owner. State 3 marks success and -1 marks failure; isDataReady
 * and isTimedOut read that state and report the outcome through onCommand.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

// Request/response state machine for the group 19 commands.
public final class AuthFlow extends AbstractNetworkTask {

    /**
     * Selects the request sequence: 1 and 5 start with sendAdd, 2 and 3 send one object, and 4
     * is set only by the three-argument constructor. handleMessage may switch 1 to 5 for a single
     * retry.
     */
    private int mode;
    /**
     * -1 means failed and 3 means finished; any other value names the reply awaited next, as
     * matched in handleMessage.
     */
    private int state = 0;
    private Observer contact;
    private Directory group;
    private Directory targetGroup;
    /**
     * Nonzero once a reply carried a mapped failure status; after that, replies no longer advance
     * state and isTimedOut reports failure.
     */
    private int errorCode = 0;
    /**
     * Refreshed on each handled reply; isTimedOut fails the flow after 15000 ms pass without one.
     */
    private long lastActivity = System.currentTimeMillis();

    public AuthFlow(Observer contact, int mode) {
        this.mode = mode;
        this.contact = contact;
        group = null;
    }
    public AuthFlow(Directory group, int mode) {
        this.mode = mode;
        contact = null;
        this.group = group;
    }

    /**
     * Opening request for modes 1 and 5. With a contact, it reads the contact's group id through
     * getValue(0x41) and looks up the matching group so state 18 can send it. It also gives the
     * contact a fresh id from owner, sends a code 8 request (flagged in mode 5) and waits in
     * state 18. Without a contact it sends the serialized group and waits in state 11; with
     * neither it fails at once.
     */
    private void sendAdd() {
        byte[] payload;

        if (contact != null) {
            int groupId = contact.getValue(0x41);
            group = owner.findEntry(groupId);
            int itemId = owner.nextId();
            contact.setId(itemId);
            owner.update(contact, -65536);
            payload = serializeContact(contact, groupId, mode == 5);
            state = 18;
        } else {
            if (group == null) { state = -1; return; }
            payload = serializeGroup(group);
            state = 11;
        }

        int seq = StreamUtil.nextId();
        dispatch(new PayloadSource(19, 8, seq, payload));
    }

    /**
     * Always mode 4: states 4 and 5 send contact against group and then against targetGroup, so all
     * three must be non-null.
     */
    public AuthFlow(Observer contact, Directory group, Directory targetGroup) {
        this.contact = contact;
        this.group = group;
        this.targetGroup = targetGroup;
        mode = 4;
    }

    public final void run() {
        // Every mode except 3 sends an empty code 17 request ahead of its opening request.
        if (mode != 3) {
            sendBegin();
        }

        switch (mode) {
            case 1:
            case 5:
                sendAdd();
                return;

            case 2: {
                byte[] payload;
                if (contact != null) {
                    payload = serializeContact(contact, 0, false);
                    state = 7;
                } else if (group != null) {
                    payload = serializeGroup(group);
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
                if (contact != null) {
                    payload = serializeContact(contact, 0, false);
                } else if (group != null) {
                    payload = serializeGroup(group);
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
                byte[] payload = serializeContact(contact, group.getId(), false);
                dispatch(new PayloadSource(19, 9, seq, payload));
                state = 4;
                break;
            }
        }
    }

    private void sendBegin() {
        int seq = StreamUtil.nextId();
        dispatch(new PayloadSource(19, 17, seq, new byte[0]));
    }

    private void sendEnd() {
        int seq = StreamUtil.nextId();
        dispatch(new PayloadSource(19, 18, seq, new byte[0]));
    }

    private void sendGroupList() {
        int seq = StreamUtil.nextId();
        dispatch(new PayloadSource(19, 9, seq, serializeGroupList()));
    }

    private void sendGroup(Directory group) {
        int sequence = StreamUtil.nextId();
        dispatch(new PayloadSource(19, 9, sequence, serializeGroup(group)));
    }

    /**
     * Only group 19 code 14 replies are accepted, and the first short of the body is the status.
     * Statuses 2, 3, 10, 12 and 13 map to error codes 154 to 158 and fail the flow; the exception
     * is status 10 in mode 2, which counts as success. Any other status advances the current state
     * and sends the next request. For example, in mode 2 with a group, state 9 sends the list and
     * moves to 10; the next reply removes the group, sends the end request and reaches 3.
     */
    public final boolean handleMessage(Message msg) {
        boolean accepted = false;

        if (msg instanceof PayloadSource) {
            PayloadSource m = (PayloadSource) msg;
            if (m.getGroup() == 19 && m.getCode() == 14) {
                int status = StreamUtil.readShort(m.getPayload(), 0);
                switch (status) {
                    case 2:  errorCode = 154; break;
                    case 3:  errorCode = 155; break;
                    case 10: errorCode = 156; break;
                    case 12: errorCode = 157; break;
                    case 13: errorCode = 158; break;
                }
                accepted = true;

                // Clears the error code set just above, so isTimedOut does not report this reply
                // as a failure.
                if (10 == status && 2 == mode) {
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
                            byte[] moveData = serializeContact(contact, group.getId(), false);
                            dispatch(new PayloadSource(19, 10, seq, new byte[0], moveData));
                            // Gives contact a new id before state 5 sends it again, this time
                            // against targetGroup.
                            contact.setId(owner.nextId());
                            state = 5;
                            break;
                        }
                        case 5:
                            contact.setValue(65, targetGroup.getId());
                            int seq = StreamUtil.nextId();
                            dispatch(new PayloadSource(19, 8, seq, serializeContact(contact, targetGroup.getId(), mode == 6)));
                            state = 6;
                            break;
                        case 6:
                            sendGroup(targetGroup);
                            state = 14;
                            break;
                        case 7: {
                            // Reads the contact's group before releasing it; with no group, the
                            // flow ends without sending group data.
                            Directory oldGroup = contact.getGroup();
                            owner.release(contact);
                            if (oldGroup != null) {
                                sendGroup(oldGroup);
                                state = 8;
                            } else {
                                sendEnd();
                                state = 3;
                            }
                            break;
                        }
                        case 12:
                            // Adds group to owner, then shares the end step with state 8.
                            owner.addEntry(group);
                            // fall through
                        case 8:
                            sendEnd();
                            state = 3;
                            break;
                        case 9:
                            sendGroupList();
                            state = 10;
                            break;
                        case 10:
                            owner.removeEntry(group);
                            state = 3;
                            sendEnd();
                            break;
                        case 11:
                            sendGroupList();
                            state = 12;
                            break;
                        case 14:
                            sendEnd();
                            state = 3;
                            break;
                        case 18:
                            // Status 0 means the add was accepted: the group is sent and flag
                            // bits are adjusted, with 0x2 set only in mode 5.
                            if (status == 0) {
                                sendGroup(group);
                                contact.setFlag(0x8, false);
                                contact.setFlag(0x10, false);
                                contact.setFlag(0x2, mode == 5);
                            }
                            sendEnd();
                            if (status == 0) {
                                state = 3;
                            } else {
                                // Any other unmapped status in mode 1 retries once as mode 5. In
                                // mode 5 the flow stays in state 18 until a later reply arrives or
                                // the timeout fires.
                                if (mode == 1) {
                                    mode = 5;
                                    sendBegin();
                                    sendAdd();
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
        if (state == 3) onCommand(1);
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
     * -1 marks a contact without an id; the new id is stored on the contact so later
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
     * Writes user id, group id, contact id and 0, then a length-prefixed block of option pairs. The
     * block holds (0x66, 0) when awaitingAuth is set and (0x131, nick) unless mode is 2; in mode 2
     * with awaitingAuth false it is empty and its length is 0. A groupId of 0 is replaced by
     * contact.getValue(0x41).
     */
    private byte[] serializeContact(Observer contact, int groupId, boolean awaitingAuth) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (groupId == 0) {
            groupId = contact.getValue(0x41);
        }

        StreamUtil.writeVar(out, contact.getUserId(), true);
        StreamUtil.writeVar(out, groupId, true);
        StreamUtil.writeVar(out, ensureId(contact), true);
        StreamUtil.writeVar(out, 0, true);

        ByteArrayOutputStream options = new ByteArrayOutputStream();
        if (awaitingAuth) {
            StreamUtil.writeVar(options, 0x66, true);
            StreamUtil.writeVar(options, 0, true);
        }

        if (mode != 2) {
            StreamUtil.writeVar(options, 0x131, true);
            StreamUtil.writeVar(options, contact.getNick(), true);
        }

        StreamUtil.writeVar(out, options.size(), true);
        try {
            out.write(options.toByteArray(), 0, options.size());
        } catch (Exception e) { }
        return out.toByteArray();
    }

    /**
     * Writes kind, id, 0 and 1, then the child list. For n children that is the length 2n+4, then
     * 0xc8, then 2n, then each child's id; with 3 children it is 10, 200, 6 and three ids. With no
     * children it writes a single 0.
     */
    private byte[] serializeGroup(Directory group) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeVar(out, group.getName(), true);
        StreamUtil.writeVar(out, group.getId(), true);
        StreamUtil.writeVar(out, 0, true);
        StreamUtil.writeVar(out, 1, true);
        Vector children = group.getChildren();
        int count = children.size();
        if (count != 0) {
            StreamUtil.writeVar(out, (count << 1) + 4, true);
            StreamUtil.writeVar(out, 0xc8, true);
            StreamUtil.writeVar(out, count << 1, true);
            for (int idx = 0; idx < count; idx++) {
                StreamUtil.writeVar(out, ensureId((Observer) children.elementAt(idx)), true);
            }
        } else {
            StreamUtil.writeVar(out, 0, true);
        }
        return out.toByteArray();
    }

    /**
     * Starts with an empty string and 0, 0, 1, then uses serializeGroup's list layout over the ids
     * of every group in owner's list. The length fields are written even when the list is empty
     * (4, 200, 0).
     */
    private byte[] serializeGroupList() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Vector groups = owner.getEntries();
        int len = groups.size();
        StreamUtil.writeVar(out, "", true);
        StreamUtil.writeVar(out, 0, true);
        StreamUtil.writeVar(out, 0, true);
        StreamUtil.writeVar(out, 1, true);
        StreamUtil.writeVar(out, (len << 1) + 4, true);
        StreamUtil.writeVar(out, 0xc8, true);
        StreamUtil.writeVar(out, len << 1, true);
        for (int i = 0; i < len; i++) {
            StreamUtil.writeVar(out, ((Directory) groups.elementAt(i)).getId(), true);
        }
        return out.toByteArray();
    }
}
