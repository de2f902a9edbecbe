// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.AndroidState (not served here): the Android part of a
// MobileState (keyboard state).
package com.tl.uic.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidState {
    private String keyboardStateType;

    public final void setKeyboardStateType(String keyboardStateType) {
        this.keyboardStateType = keyboardStateType;
    }

    public JSONObject getJSON() throws JSONException {
        return new JSONObject().put("keyboardState", keyboardStateType);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AndroidState && java.util.Objects.equals(keyboardStateType, ((AndroidState) obj).keyboardStateType);
    }

    @Override
    public int hashCode() {
        return keyboardStateType == null ? 0 : keyboardStateType.hashCode();
    }
}
