// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.Touch (not served here): one touch point of a Gesture.
package com.tl.uic.model;

import com.tl.uic.util.LogInternal;

import org.json.JSONObject;

public class Touch extends ModelBase {
    private float x;
    private float y;

    public Touch(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("position", new JSONObject().put("x", (double) x).put("y", (double) y));
        } catch (Exception e) {
            LogInternal.logException(e, "Error creating json object for Touch.");
        }
        return json;
    }

    @Override
    public Boolean clean() {
        x = 0;
        y = 0;
        return true;
    }
}
