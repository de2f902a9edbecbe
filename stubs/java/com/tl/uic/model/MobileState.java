// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.MobileState (not served here): the device part of a
// ClientState, with the setters TLFCache.createClientState calls.
package com.tl.uic.model;

import com.tl.uic.util.LogInternal;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

public class MobileState {
    private long freeStorage;
    private long freeMemory;
    private float battery;
    private String ip;
    private String carrier;
    private int orientation;
    private int pageOrientation;
    private int deviceHeight;
    private int deviceWidth;
    private String connectionType;
    private String networkReachability;
    private AndroidState androidState;

    public final void setFreeStorage(long freeStorage) { this.freeStorage = freeStorage; }
    public final void setFreeMemory(long freeMemory) { this.freeMemory = freeMemory; }
    public final void setBattery(float battery) { this.battery = battery; }
    public final void setIp(String ip) { this.ip = ip; }
    public final void setCarrier(String carrier) { this.carrier = carrier; }
    public final void setOrientation(int orientation) { this.orientation = orientation; }
    public final int getOrientation() { return orientation; }
    public final void setPageOrientation(int pageOrientation) { this.pageOrientation = pageOrientation; }
    public final int getPageOrientation() { return pageOrientation; }
    public final void setDeviceHeight(int deviceHeight) { this.deviceHeight = deviceHeight; }
    public final int getDeviceHeight() { return deviceHeight; }
    public final void setDeviceWidth(int deviceWidth) { this.deviceWidth = deviceWidth; }
    public final int getDeviceWidth() { return deviceWidth; }
    public final void setConnectionType(String connectionType) { this.connectionType = connectionType; }
    public final void setNetworkReachability(String networkReachability) { this.networkReachability = networkReachability; }
    public final void setAndroidState(AndroidState androidState) { this.androidState = androidState; }

    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("freeStorage", freeStorage).put("freeMemory", freeMemory).put("battery", (double) battery)
                    .put("ip", ip).put("carrier", carrier).put("orientation", orientation)
                    .put("pageOrientation", pageOrientation).put("deviceHeight", deviceHeight)
                    .put("deviceWidth", deviceWidth).put("connectionType", connectionType)
                    .put("networkReachability", networkReachability)
                    .put("androidState", androidState == null ? null : androidState.getJSON());
        } catch (Exception e) {
            LogInternal.logException(e, "Error creating json object for MobileState.");
        }
        return json;
    }

    private Object[] values() {
        return new Object[] {freeStorage, freeMemory, battery, ip, carrier, orientation, pageOrientation,
                deviceHeight, deviceWidth, connectionType, networkReachability, androidState};
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MobileState && Arrays.equals(values(), ((MobileState) obj).values());
    }

    @Override
    public int hashCode() {
        return Objects.hash(values());
    }
}
