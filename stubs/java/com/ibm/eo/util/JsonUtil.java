// Stand-in for the IBM EO core's com.ibm.eo.util.JsonUtil, which is not served here (com.tl.uic.model.Image calls getHashValues).
package com.ibm.eo.util;

import java.util.HashMap;

import org.json.JSONObject;

public final class JsonUtil {
    private JsonUtil() {}

    /** The map as a JSON object (nested maps and lists become objects and arrays); null for a null map. */
    public static JSONObject getHashValues(HashMap<String, Object> values) {
        return values == null ? null : new JSONObject(values);
    }
}
