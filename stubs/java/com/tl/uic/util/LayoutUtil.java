// Stand-in for the Tealeaf capture SDK's com.tl.uic.util.LayoutUtil (not served here), with the one member TLFCache
// calls: a layout's controls as a JSON array.
package com.tl.uic.util;

import com.tl.uic.model.Control;
import com.tl.uic.model.Layout;

import org.json.JSONArray;

public final class LayoutUtil {
    private LayoutUtil() {}

    public static JSONArray getControlsJsonArray(Layout layout) {
        JSONArray controls = new JSONArray();
        if (layout != null) {
            for (Control control : layout.getControls()) controls.put(control.getJSON());
        }
        return controls;
    }
}
