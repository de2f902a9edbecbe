// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.Control (not served here): a control event, type 4.
// TLFCache reads getTlType() and getCurrentState(); the Tealeaf stand-in makes one per logEvent.
package com.tl.uic.model;

import com.tl.uic.util.LogInternal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Control extends ClientMessageHeader {
    private final String id;
    private final String tlType;
    private final String event;
    private final Map<String, Object> currentState = new ConcurrentHashMap<>();

    public Control(String id, String tlType, String event) {
        setMessageType(MessageType.CONTROL);
        this.id = id;
        this.tlType = tlType;
        this.event = event;
    }

    public final String getTlType() {
        return tlType;
    }

    /** Live, changeable state of the control (e.g. "dcid" of a web view); model values are written as their JSON. */
    public final Map<String, Object> getCurrentState() {
        return currentState;
    }

    @Override
    public JSONObject getJSON() {
        JSONObject json = super.getJSON();
        try {
            JSONObject state = new JSONObject();
            for (Map.Entry<String, Object> e : currentState.entrySet())
                state.put(e.getKey(), e.getValue() instanceof ModelBase ? ((ModelBase) e.getValue()).getJSON() : e.getValue());
            json.put("control", new JSONObject().put("id", id).put("tlType", tlType)
                    .put("event", new JSONObject().put("type", event)).put("currentState", state));
        } catch (Exception e) {
            LogInternal.logException(e, "Error creating json object for Control.");
        }
        return json;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) return false;
        Control other = (Control) obj;
        return (id == null ? other.id == null : id.equals(other.id))
                && (event == null ? other.event == null : event.equals(other.event));
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (id == null ? 0 : id.hashCode());
    }
}
