/*
 * Builds a search request from ten string values, sends it as a Packet, then parses each reply
 * packet into a Record appended to search.records. The int state tracks the exchange. It is 1
 * after sending and 4 or 5 from a reply's header code. It becomes 6 after the last record, 7 after
 * going back and -1 on a malformed reply. isDataReady and isTimedOut read this state and
 * lastActivity, which every handled message refreshes. run must come first, since handleMessage
 * only parses packets in state 1 or 4.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class RequestTask extends AbstractNetworkTask {
    private State search;
    private int state;
    private String[] values;
    private long lastActivity;
    // min/max age pairs, indexed by the selected age range
    private final int[] ageBounds;

    
    public RequestTask(final State search, final String[] values) {
        // Pair n sits at 2n and 2n+1, so choice 3 reads indices 6 and 7, giving 23 and 29; run
        // never reads pair 0, since it skips choice 0.
        this.ageBounds = new int[] { 0, 99, 13, 17, 18, 22, 23, 29, 30, 39, 40, 49, 50, 59, 60, 99 };
        // Starting the clock here makes the 60-second timeout count from creation until the first
        // message arrives.
        this.lastActivity = System.currentTimeMillis();
        this.values = values;
        this.search = search;
    }
    
    public final void run() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Empty strings become null so the checks below skip them like missing values; the
        // caller's array is changed in place, and it needs at least ten entries.
        for (int i = this.values.length - 1; i >= 0; --i) {
            if (this.values[i] != null && this.values[i].length() == 0) {
                this.values[i] = null;
            }
        }
        StreamUtil.writeValue(byteArrayOutputStream, 24325, true);
        final int id;
        // An id that parses to 0 leaves the id field out of the request.
        if ((id = StreamUtil.parseInt(this.values[0], 0)) != 0) {
            StreamUtil.writeValue(byteArrayOutputStream, 13825, true);
            StreamUtil.writeValue(byteArrayOutputStream, 4, false);
            StreamUtil.writeLong(byteArrayOutputStream, id, false);
        }
        // Text fields 1 to 6 are each written under their own code, and only when present.
        if (  this.values[1] != null) {
        	StreamUtil.writeString(21505, byteArrayOutputStream,  this.values[1]);
        }
        if (  this.values[2] != null) {
        	StreamUtil.writeString(16385, byteArrayOutputStream,  this.values[2]);
        }
        if (  this.values[3] != null) {
        	StreamUtil.writeString(18945, byteArrayOutputStream,  this.values[3]);
        }
        if (  this.values[4] != null) {
        	StreamUtil.writeString(24065, byteArrayOutputStream,  this.values[4]);
        }
        if (  this.values[5] != null) {
        	StreamUtil.writeString(36865, byteArrayOutputStream,  this.values[5]);
        }
        if (  this.values[6] != null) {
        	StreamUtil.writeString(9730, byteArrayOutputStream,  this.values[6]);
        }
        
        int choice;
        // values[9] holds the age-range choice; choice 1 writes 13 and 17 as the minimum and
        // maximum.
        if ((choice = StreamUtil.parseInt(this.values[9], 0)) != 0) {
            StreamUtil.writeValue(byteArrayOutputStream, 26625, true);
            StreamUtil.writeValue(byteArrayOutputStream, 4, false);
            StreamUtil.writeValue(byteArrayOutputStream, this.ageBounds[choice * 2], false);
            StreamUtil.writeValue(byteArrayOutputStream, this.ageBounds[choice * 2 + 1], false);
        }
        if ((choice = StreamUtil.parseInt(this.values[7], 0)) != 0) {
            StreamUtil.writeValue(byteArrayOutputStream, 31745, true);
            StreamUtil.writeValue(byteArrayOutputStream, 1, false);
            StreamUtil.writeValue(byteArrayOutputStream, choice);
        }
        
        // This flag field is always written, with value 1 only when values[8] is exactly "1".
        StreamUtil.writeValue(byteArrayOutputStream, 12290, true);
        StreamUtil.writeValue(byteArrayOutputStream, 1, false);
        StreamUtil.writeValue(byteArrayOutputStream, "1".equals(this.values[8]) ? 1 : 0);
        // owner must be set, since its user id is read here; state 1 then lets handleMessage
        // accept replies.
        this.dispatch(new Packet(2L, 2, this.owner.getUserId(), 2000, new byte[0], byteArrayOutputStream.toByteArray()));
        this.state = 1;
    }
    
    public final boolean handleMessage(final Message message) {
    	 // Other messages, or packets in other states, only refresh lastActivity.
    	 if ((this.state == 1 || this.state ==4) && (message instanceof Packet) ) {
             Record record;
             final byte payload[] = ((Packet)message).getPayload();
             int count;
             final String[] strings = new String[4];
             int index = 0;
             // A payload under 9 bytes fails the task, which makes isTimedOut true.
             if (payload == null || payload.length < 9) {
                 this.state = -1;
                 this.lastActivity = System.currentTimeMillis();
                 return false;
             }
             // Header 41985 sets state 4, which keeps accepting packets and lets command 3 request
             // more. Header 44545 sets state 5, which turns into 6 (data ready) once its record is
             // read.
             if (StreamUtil.readShort(payload, 0) == 41985 ) {
                 this.state = 4;
             } else if( StreamUtil.readShort(payload, 0) == 44545 ){
                 this.state = 5;
             }
             index += 2;
             // Value 10 at offset 2 marks a record; the id is read from offset 5, and the strings
             // start at offset 9.
             if (StreamUtil.readValue(payload, 2) == 10) {
                 index += 3;
                 record = new Record();
                 record.id = String.valueOf(StreamUtil.readLongOrdered(payload, 5, false));
                 // Each string is a 2-byte length followed by its bytes; at index 9, a length of 3
                 // reads bytes 11 to 13 and moves index to 14.
                 for (index += 4, count = 0; count < strings.length; ++count) {
                     final int length;
                     if (index + 2 > payload.length
                             || (length = StreamUtil.readValue(payload, index, false)) < 0
                             || index + 2 + length > payload.length) {
                         break;
                     }
                     strings[count] = BinaryText.readString(payload, index + 2, length);
                     index += 2 + length;
                 }
                 // All four strings plus 6 trailing bytes are required.
                 if (count < strings.length || index + 6 > payload.length) {
                     this.state = -1;
                     this.lastActivity = System.currentTimeMillis();
                     return false;
                 }
                 record.nick = strings[0];
                 record.firstName = strings[1];
                 record.lastName = strings[2];
                 record.email = strings[3];
                 // Byte 0 means authorization is needed. Status, gender and age follow at index+1,
                 // index+3 and index+4, which together span the 6 checked bytes.
                 record.needsAuth = ((StreamUtil.readValue(payload, index) == 0) ? "1" : "0");
                 record.status = Integer.toString(StreamUtil.readValue(payload, ++index, false));
                 index += 2;
                 record.gender=(byte) StreamUtil.readValue(payload, index);
                 record.age=StreamUtil.readValue(payload, ++index, false);
                 this.search.records.addElement(record);
                 if (this.state == 5) {
                     this.state = 6;
                 }
             }       
             else {
                 this.state = -1;
             }
         }
         this.lastActivity = System.currentTimeMillis();
         return false;
    }
    
    /**
     * Command 3 in state 4 requests further results; otherwise it shows the controller. Command 2
     * sets state 7, which counts as data ready.
     */
    public final void onCommand(final int n) {
        switch (n) {
            case 3: {
                if (this.state == 4) {
                    this.owner.request(new Request(159, 0, true));
                    break;
                }
                this.search.controller.show();
                break;
            }
            case 2: {
                this.search.controller.back();
                this.state = 7;
                break;
            }
            case 1: {
                this.search.controller.show();
                break;
            }
        }
    }
    
    public final boolean isDataReady() {
        return this.state == 6 || this.state == 7;
    }
    
    public final boolean isTimedOut() {
        // The task fails on a bad reply or after 60 seconds without a message.
        return this.state == -1 || this.lastActivity + 60000L < System.currentTimeMillis();
    }
}
