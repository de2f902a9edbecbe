// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.ClientState (not served here): the device state, type 1,
// built by TLFCache.createClientState and compared by TLFCache.hasClientStateChanged.
package com.tl.uic.model;

import com.tl.uic.util.LogInternal;

import org.json.JSONObject;

public class ClientState extends ClientMessageHeader {
    private String event;
    private MobileState mobileState;

    public ClientState() {
        setMessageType(MessageType.CLIENT_STATE);
    }

    public final void setEvent(String event) {
        this.event = event;
    }

    public final MobileState getMobileState() {
        return mobileState;
    }

    public final void setMobileState(MobileState mobileState) {
        this.mobileState = mobileState;
    }

    @Override
    public JSONObject getJSON() {
        JSONObject json = super.getJSON();
        try {
            if (event != null) json.put("event", event);
            if (mobileState != null) json.put("mobileState", mobileState.getJSON());
        } catch (Exception e) {
            LogInternal.logException(e, "Error creating json object for ClientState.");
        }
        return json;
    }

    /** Two states are equal when the device state is: the event and the header are left out. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ClientState)) return false;
        MobileState other = ((ClientState) obj).mobileState;
        return mobileState == null ? other == null : mobileState.equals(other);
    }

    @Override
    public int hashCode() {
        return mobileState == null ? 0 : mobileState.hashCode();
    }
}
