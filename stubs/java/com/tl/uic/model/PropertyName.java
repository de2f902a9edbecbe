// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.PropertyName (not served here): a view's id as the SDK
// reports it (Tealeaf.getPropertyName, GestureControl.setId).
package com.tl.uic.model;

public class PropertyName {
    private final String id;
    private final IdType idType;
    private final String xPath;

    public PropertyName(String id, IdType idType, String xPath) {
        this.id = id;
        this.idType = idType;
        this.xPath = xPath;
    }

    public final String getId() {
        return id;
    }

    public final IdType getIdType() {
        return idType;
    }

    public final String getXPath() {
        return xPath;
    }
}
