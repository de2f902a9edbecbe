// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.Screenview (not served here): a screen (logical page)
// shown or left, type 2. Made by the Tealeaf stand-in's onResume/onPause.
package com.tl.uic.model;

import com.tl.uic.util.LogInternal;

import org.json.JSONObject;

/**
 * Adds the load or unload type and name under "screenview" to the header JSON; equals compares
 * both, hashCode only adds the name.
 */
public class Screenview extends ClientMessageHeader {
    private final ScreenviewType screenviewType;
    private final String name;

    public Screenview(ScreenviewType screenviewType, String name) {
        setMessageType(MessageType.SCREENVIEW);
        this.screenviewType = screenviewType;
        this.name = name;
    }

    public final ScreenviewType getScreenviewType() {
        return screenviewType;
    }

    @Override
    public JSONObject getJSON() {
        JSONObject json = super.getJSON();
        try {
            json.put("screenview", new JSONObject().put("type", String.valueOf(screenviewType)).put("name", name));
        } catch (Exception e) {
            LogInternal.logException(e, "Error creating json object for Screenview.");
        }
        return json;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) return false;
        Screenview other = (Screenview) obj;
        return screenviewType == other.screenviewType && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (name == null ? 0 : name.hashCode());
    }
}
