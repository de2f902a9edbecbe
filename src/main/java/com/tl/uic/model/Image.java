/*
 * Image entry that holds either raw bytes or a value with type and description, plus an optional
 * position, MIME extension and extra properties. getJSON writes only the fields that are not null,
 * encodes the bytes as Base64, and then merges the extra properties in at the top level. equals
 * and hashCode use the bytes by content, plus description, position, type and value. They ignore
 * mimeExtension and the extra map.
 */
package com.tl.uic.model;

import android.util.Base64;

import com.ibm.eo.util.JsonUtil;
import com.tl.uic.util.LogInternal;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class Image extends ModelBase implements Serializable {

    private static final long serialVersionUID = -2535434611285057415L;
    private com.tl.uic.model.Position position;
    /**
     * Holds the bytes exactly as given. Base64 encoding happens only in getJSON.
     */
    private byte[] base64Image;
    private String value;
    private String type;
    private String description;
    private String mimeExtension;
    private HashMap<String, Object> additionalProperties;

    public Image() {}

    public Image(byte[] bitmap) {
        // The array is stored without copying, so later changes made by the caller through the
        // same array show up here.
        this.base64Image = bitmap;
    }

    public Image(String value, String type) {
        this.value = value;
        this.type = type;
    }

    public Image(String value, ImageType type, String description) {
        this.value = value;
        // type must not be null, since toString is called on it.
        this.type = type.toString();
        this.description = description;
    }

    public Image(String value, String type, String description) {
        this.value = value;
        this.type = type;
        this.description = description;
    }

    public final com.tl.uic.model.Position getPosition() {
        return position;
    }

    public final void setPosition(com.tl.uic.model.Position position) {
        this.position = position;
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final String getMimeExtension() {
        return mimeExtension;
    }

    public final void setMimeExtension(String mimeExtension) {
        this.mimeExtension = mimeExtension;
    }

    public final HashMap<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public final void setAdditionalProperties(
            HashMap<String, Object> additionalPropertiesMap) {
        this.additionalProperties = additionalPropertiesMap;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the array by content, which matches the Arrays.equals comparison in equals.
        result = prime * result + ((base64Image == null) ? 0 : Arrays.hashCode(base64Image));
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((position == null) ? 0 : position.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Image other = (Image) obj;
        if (base64Image == null) {
            if (other.base64Image != null)
                return false;
        } else if (!Arrays.equals(base64Image, other.base64Image))
            return false;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (position == null) {
            if (other.position != null)
                return false;
        } else if (!position.equals(other.position))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        if (value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value))
            return false;
        return true;
    }

    @Override
    public final Boolean clean() {
        // The position object is cleaned but kept. mimeExtension and additionalProperties are not
        // reset.
        if (position != null) {
            position.clean();
        }

        this.base64Image = null;
        this.value = null;
        this.type = null;
        this.description = null;

        return true;
    }

    @Override
    public final JSONObject getJSON() {
        JSONObject messageJSON = new JSONObject();

        try {
            if (this.position != null) // Null permitted
                messageJSON.put("position", this.position.getJSON());

            if (this.base64Image != null) // Null permitted
                messageJSON.put("base64Image", Base64.encodeToString(this.base64Image, Base64.NO_WRAP));

            if (this.value != null) // Null permitted
                messageJSON.put("value", this.getValue());

            if (this.type != null)
                messageJSON.put("type", this.getType());

            if (this.description != null)
                messageJSON.put("description", this.getDescription());

            if (this.mimeExtension != null)
                messageJSON.put("mimeExtension", this.getMimeExtension());

            // The extra map is converted by JsonUtil.getHashValues, then copied key by key into
            // the top level. A key such as "type" would therefore overwrite the field written
            // above it, and null values are skipped.
            if (this.getAdditionalProperties() != null
                    && this.getAdditionalProperties().size() > 0) {
                JSONObject jsonObjectProperties = JsonUtil
                        .getHashValues(this.getAdditionalProperties());
                if (jsonObjectProperties != null) {
                    for (Iterator<?> it = jsonObjectProperties.keys(); it.hasNext();) {
                        String keyName = (String) it.next();
                        // Each key has its own try block, so a bad entry is logged and the
                        // remaining keys are still copied.
                        try {
                            Object valueObject = jsonObjectProperties.get(keyName);
                            if (valueObject != null) {
                                messageJSON.put(keyName, valueObject);
                            }
                        } catch (Exception e1) {
                            LogInternal.logException(e1, "Error creating json object for Image.");
                        }
                    }
                }
            }

        } catch (Exception exc) {
            // An outer failure is logged, and the object is returned with whatever keys were
            // already added.
            LogInternal.logException(exc, "Error creating json object for Image.");
        }

        return messageJSON;
    }

}
