// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.JSBridgeData (not served here): a message a web page
// posted through the JavaScript bridge, queued by TLFCache.addMessageFromJSBridge and posted as the page wrote it.
package com.tl.uic.model;

import org.json.JSONException;
import org.json.JSONObject;

public class JSBridgeData extends ClientMessageHeader {
    private final String json;

    public JSBridgeData(String json, String sessionId) {
        this.json = json;
    }

    /** The page's JSON object; text that is not one is wrapped as {"data": text}. */
    @Override
    public JSONObject getJSON() {
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            try {
                return new JSONObject().put("data", json);
            } catch (JSONException never) {
                return new JSONObject();
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && java.util.Objects.equals(json, ((JSBridgeData) obj).json);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (json == null ? 0 : json.hashCode());
    }
}
