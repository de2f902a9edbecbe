/*
 * Geolocation message that reports either coordinates or an error code with its text. getJSON
 * nests this under "geolocation" in the header JSON, with the optional event info under "event".
 * Coordinates are written only when both geoPermission and geoLocationReceived are true. Until
 * then the default error, 201 with "permission denied", is sent. To report a fix, callers set
 * latitude, longitude, accuracy and both flags; otherwise they set an error code and text.
 */
package com.tl.uic.model;

import com.tl.uic.util.LogInternal;

import java.io.Serializable;

import org.json.JSONObject;

public class GeoLocation extends ClientMessageHeader implements Serializable {

    public static final int ERROR_CODE_901 = 901;
    public static final int ERROR_CODE_201 = 201; // Permission denied
    private static final long serialVersionUID = -4756875634895643758L;
    private EventInfo eventInfo;

    private double lat;
    private double lng;
    /**
     * These defaults match ERROR_CODE_201, so a fresh object already describes a denied permission
     * without any setter being called.
     */
    private String error = "permission denied";
    private int errorCode = ERROR_CODE_201;
    private float accuracy;
    /**
     * Both flags must be true for getGeoJSON to emit coordinates instead of the error pair.
     */
    private boolean geoPermission = false;
    private boolean geoLocationReceived = false;

    public GeoLocation() {
        this.setMessageType(MessageType.GEOLOCATION);
    }

    public final EventInfo getEventInfo() {
        return eventInfo;
    }

    public final void setEventInfo(EventInfo eventInfo) {
        this.eventInfo = eventInfo;
    }

    public final double getLatitude() {
        return lat;
    }

    public final void setLatitude(double lat) {
        this.lat = lat;
    }

    public final double getLongitude() {
        return lng;
    }

    public final void setLongitude(double lng) {
        this.lng = lng;
    }

    public final void setError(String error) {
        this.error = error;
    }

    public final String getError() {
        return error;
    }

    public final float getAccuracy() {
        return accuracy;
    }

    public final void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public final boolean isGeoPermission() {
        return geoPermission;
    }

    public final void setGeoPermission(boolean geoPermission) {
        this.geoPermission = geoPermission;
    }

    public final boolean isGeoLocationReceived() {
        return geoLocationReceived;
    }

    public final void setGeoLocationReceived(boolean geoLocationReceived) {
        this.geoLocationReceived = geoLocationReceived;
    }

    public final void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Builds only the inner object, in one of two shapes. For example, with permission true but no
     * location received and the defaults unchanged, it gives {"errorCode":201,"error":"permission
     * denied"}.
     */
    public final JSONObject getGeoJSON() {
        JSONObject messageJSON = null;

        try {
            messageJSON = new JSONObject();

            if((this.isGeoPermission()==true) && (this.isGeoLocationReceived()==true)) {
                // Longitude is written under the key "long", not "lng".
                messageJSON.put("lat", this.getLatitude());
                messageJSON.put("long", this.getLongitude());
                messageJSON.put("accuracy", this.getAccuracy());
            } else {
                messageJSON.put("errorCode", this.getErrorCode());
                messageJSON.put("error", this.getError());
            }
        } catch (Exception exc) {
            LogInternal.logException(exc, "Error creating json object for GeoLocation.");
        }

        return messageJSON;
    }

    @Override
    public final JSONObject getJSON() {
        JSONObject messageJSON = null;

        try {
            // Event info is omitted when null. An exception is logged, and the result is null if
            // the header step itself failed.
            messageJSON = super.getJSON();
            if ((getEventInfo() != null)) {
                messageJSON.put("event", getEventInfo().getJSON());
            }
            messageJSON.put("geolocation", this.getGeoJSON());
        } catch (Exception exc) {
            LogInternal.logException(exc, "Error creating json object for GeoLocation.");
        }

        return messageJSON;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // hashCode uses the same fields as equals, so equal objects hash alike. Floats and doubles
        // are hashed by their bit patterns, as in Float.hashCode and Double.hashCode.
        result = prime * result + Float.floatToIntBits(accuracy);
        result = prime * result + ((error == null) ? 0 : error.hashCode());
        result = prime * result + errorCode;
        result = prime * result
                + ((eventInfo == null) ? 0 : eventInfo.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (geoLocationReceived ? 1231 : 1237);
        result = prime * result + (geoPermission ? 1231 : 1237);
        long temp;
        temp = Double.doubleToLongBits(lat);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lng);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // instanceof, unlike a getClass comparison, lets a subclass instance pass this check.
        if (!(obj instanceof GeoLocation))
            return false;
        GeoLocation other = (GeoLocation) obj;
        // Comparing bit patterns treats NaN as equal to NaN and 0.0 as different from -0.0,
        // matching how hashCode treats these values.
        if (Float.floatToIntBits(accuracy) != Float
                .floatToIntBits(other.accuracy))
            return false;
        if (error == null) {
            if (other.error != null)
                return false;
        } else if (!error.equals(other.error))
            return false;
        if (errorCode != other.errorCode)
            return false;
        if (eventInfo == null) {
            if (other.eventInfo != null)
                return false;
        } else if (!eventInfo.equals(other.eventInfo))
            return false;
        if (geoLocationReceived != other.geoLocationReceived)
            return false;
        if (geoPermission != other.geoPermission)
            return false;
        if (Double.doubleToLongBits(lat) != Double.doubleToLongBits(other.lat))
            return false;
        if (Double.doubleToLongBits(lng) != Double.doubleToLongBits(other.lng))
            return false;
        return true;
    }

}
