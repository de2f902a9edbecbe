/*
 * Describes the control a gesture landed on: an id with its id type, three type strings, and a
 * GestureControlPosition, which is nested in the JSON. setId chooses between the XPath and the
 * control's own id according to the "UseXpathId" configuration item, read from EOCore on each
 * call. originalId is kept only in XPath mode, and it is not used by getJSON, equals or hashCode.
 */
package com.tl.uic.model;

import com.ibm.eo.EOCore;
import com.tl.uic.TealeafEOLifecycleObject;
import com.tl.uic.util.LogInternal;

import java.io.Serializable;

import org.json.JSONObject;

public class GestureControl extends ModelBase implements Serializable {

    private static final long serialVersionUID = -4856675894369654765L;

    private GestureControlPosition gestureControlPosition;
    private String id;
    private IdType idType;
    private String originalId;
    private String subType;
    private String tlType;
    private String type;

    public final String getId() {
        return id;
    }

    /**
     * A null propertyName leaves id, idType and originalId unchanged. When the config item is true
     * and the property's own id type is not XPATH, id becomes its XPath, idType becomes XPATH, and
     * originalId gets its plain id. When the item is false, the id and type are copied straight
     * across.
     */
    public final void setId(PropertyName propertyName) {
        if (propertyName != null) {
            if (EOCore.getConfigItemBoolean("UseXpathId", TealeafEOLifecycleObject.getInstance())) {
                this.setIdType(IdType.XPATH);
                this.id = propertyName.getXPath();
                // If the property is already XPATH-typed, originalId keeps whatever value it had
                // before.
                if (propertyName.getIdType() != IdType.XPATH) {
                    this.originalId = propertyName.getId();
                }
            } else {
                this.setIdType(propertyName.getIdType());
                this.id = propertyName.getId();
            }
        }

    }

    public final IdType getIdType() {
        return idType;
    }

    public final void setIdType(IdType idType) {
        this.idType = idType;
    }

    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getSubType() {
        return subType;
    }

    public final void setSubType(String subType) {
        this.subType = subType;
    }

    public final String getTlType() {
        return tlType;
    }

    public final void setTlType(String tlType) {
        this.tlType = tlType;
    }

    public final GestureControlPosition getGestureControlPosition() {
        return gestureControlPosition;
    }

    public final void setGestureControlPosition(GestureControlPosition controlPosition) {
        this.gestureControlPosition = controlPosition;
    }

    @Override
    public final JSONObject getJSON() {
        JSONObject messageJSON = new JSONObject();

        try {
            // Position is written first, so a null position throws here. The exception is logged,
            // and an empty object is returned. A null idType likewise stops the remaining keys.
            messageJSON.put("position", this.getGestureControlPosition().getJSON());
            messageJSON.put("id", this.getId());
            messageJSON.put("idType", this.getIdType().getValue());
            // A null value leaves the key out entirely, because JSONObject.put with null removes
            // the name.
            messageJSON.put("type", getType());
            messageJSON.put("subType", getSubType());
            messageJSON.put("tlType", getTlType());
        } catch (Exception exc) {
            LogInternal.logException(exc, "Error creating json object for GestureControl.");
        }

        return messageJSON;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        // Starts from 1 rather than super.hashCode(), so only this class's fields, minus
        // originalId, feed the hash.
        int result = 1;
        result = prime * result + ((gestureControlPosition == null) ? 0 : gestureControlPosition.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((idType == null) ? 0 : idType.hashCode());
        result = prime * result + ((subType == null) ? 0 : subType.hashCode());
        result = prime * result + ((tlType == null) ? 0 : tlType.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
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
        GestureControl other = (GestureControl) obj;
        if (gestureControlPosition == null) {
            if (other.gestureControlPosition != null)
                return false;
        } else if (!gestureControlPosition.equals(other.gestureControlPosition))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        // Enum constants are compared by identity.
        if (idType != other.idType)
            return false;
        if (subType == null) {
            if (other.subType != null)
                return false;
        } else if (!subType.equals(other.subType))
            return false;
        if (tlType == null) {
            if (other.tlType != null)
                return false;
        } else if (!tlType.equals(other.tlType))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        return true;
    }

    @Override
    public final Boolean clean() {
        // idType and originalId are not reset here and keep their values.
        this.id = null;
        this.subType = null;
        this.tlType = null;
        this.type = null;
        if (gestureControlPosition != null) {
            // The position is cleaned before its reference is dropped.
            gestureControlPosition.clean();
        }
        this.gestureControlPosition = null;

        return true;
    }
}
