// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.EventInfo (not served here): the event part of a gesture
// or geolocation message; TLFCache tells swipes and pinches apart by getTlEvent().
package com.tl.uic.model;

import com.tl.uic.util.LogInternal;

import java.util.Objects;

import org.json.JSONObject;

public class EventInfo extends ModelBase {
    private String type;
    private String tlEvent;

    public EventInfo(String type, String tlEvent) {
        this.type = type;
        this.tlEvent = tlEvent;
    }

    public final String getTlEvent() {
        return tlEvent;
    }

    @Override
    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type).put("tlEvent", tlEvent);
        } catch (Exception e) {
            LogInternal.logException(e, "Error creating json object for EventInfo.");
        }
        return json;
    }

    @Override
    public Boolean clean() {
        type = null;
        tlEvent = null;
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof EventInfo && Objects.equals(type, ((EventInfo) obj).type)
                && Objects.equals(tlEvent, ((EventInfo) obj).tlEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, tlEvent);
    }
}
