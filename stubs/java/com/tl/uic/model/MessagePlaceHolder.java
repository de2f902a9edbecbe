// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.MessagePlaceHolder (not served here): a slot kept in a
// session's queue until the real message replaces it (TLFCache stops a normal flush at the first one).
package com.tl.uic.model;

import org.json.JSONObject;

public class MessagePlaceHolder extends ClientMessageHeader {
    private final String name;
    private final int typeId;
    private final String sessionId;

    public MessagePlaceHolder(String name, int typeId, String sessionId) {
        this.name = name;
        this.typeId = typeId;
        this.sessionId = sessionId;
    }

    public final String getSessionId() {
        return sessionId;
    }

    @Override
    public JSONObject getJSON() {
        JSONObject json = super.getJSON();
        try {
            json.put("placeHolder", name).put("placeHolderType", typeId);
        } catch (Exception ignored) {
            // both values are plain, put does not fail
        }
        return json;
    }

    /** A placeholder is found in the queue by identity only. */
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
