// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.ClientMessageHeader (not served here): the header every
// queued message carries, written from TLFCache and the message models that extend it.
package com.tl.uic.model;

import com.tl.uic.util.LogInternal;

import org.json.JSONObject;

public class ClientMessageHeader extends ModelBase {
    private static final long START = System.currentTimeMillis();

    private MessageType messageType;
    /** Milliseconds since the SDK classes were loaded, taken when the message was made. */
    private long offset = System.currentTimeMillis() - START;
    /** Sequence number, stamped by TLFCache just before posting. */
    private int count;

    public final MessageType getMessageType() {
        return messageType;
    }

    public final void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public final long getOffset() {
        return offset;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    /** {"type": n, "offset": ms, "count": n}; subclasses add their own part. */
    @Override
    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            if (messageType != null) json.put("type", messageType.getValue());
            json.put("offset", offset);
            json.put("count", count);
        } catch (Exception e) {
            LogInternal.logException(e, "Error creating json object for ClientMessageHeader.");
        }
        return json;
    }

    @Override
    public Boolean clean() {
        messageType = null;
        return true;
    }

    /** Header fields: class, type and offset. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ClientMessageHeader other = (ClientMessageHeader) obj;
        return messageType == other.messageType && offset == other.offset;
    }

    @Override
    public int hashCode() {
        return 31 * (messageType == null ? 0 : messageType.hashCode()) + (int) (offset ^ (offset >>> 32));
    }
}
