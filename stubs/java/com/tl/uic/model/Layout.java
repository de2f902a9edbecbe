// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.Layout (not served here): a screen layout, type 10, with
// its controls and the web views still waiting for their DOM-capture id. Written from TLFCache and LayoutUtil.
package com.tl.uic.model;

import com.tl.uic.util.LayoutUtil;
import com.tl.uic.util.LogInternal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class Layout extends ClientMessageHeader {
    private final String id;
    private final String sessionId;
    private final LayoutPlaceHolder layoutPlaceHolder;
    private final List<Control> controls = new CopyOnWriteArrayList<>();
    /** Web view controls by web view id, until TLFCache stamps their dcid and removes them. */
    private final Map<String, Control> webViewDCIDs = new ConcurrentHashMap<>();
    private boolean canUpdate;
    private int deviceHeight;
    private int deviceWidth;
    private int orientation;

    public Layout(String id, String sessionId, LayoutPlaceHolder layoutPlaceHolder) {
        setMessageType(MessageType.LAYOUT);
        this.id = id;
        this.sessionId = sessionId;
        this.layoutPlaceHolder = layoutPlaceHolder;
    }

    public final String getId() {
        return id;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final LayoutPlaceHolder getLayoutPlaceHolder() {
        return layoutPlaceHolder;
    }

    public final List<Control> getControls() {
        return controls;
    }

    public final Map<String, Control> getWebViewDCIDs() {
        return webViewDCIDs;
    }

    /** True when the layout may go into the queue before its web views are matched. */
    public final boolean getCanUpdate() {
        return canUpdate;
    }

    public final void setDeviceHeight(int deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    public final void setDeviceWidth(int deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    public final void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public JSONObject getJSON() {
        JSONObject json = super.getJSON();
        try {
            json.put("layout", new JSONObject().put("name", id).put("controls", LayoutUtil.getControlsJsonArray(this)));
            json.put("deviceWidth", deviceWidth).put("deviceHeight", deviceHeight).put("orientation", orientation);
        } catch (Exception e) {
            LogInternal.logException(e, "Error creating json object for Layout.");
        }
        return json;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && (id == null ? ((Layout) obj).id == null : id.equals(((Layout) obj).id));
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (id == null ? 0 : id.hashCode());
    }
}
