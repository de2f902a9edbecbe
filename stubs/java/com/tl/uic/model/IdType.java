// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.IdType (not served here): how a control's id was made.
// The numbers are this stand-in's own.
package com.tl.uic.model;

public enum IdType {
    /** The view's resource entry name, or its numeric id. */
    ID(-1),
    XPATH(-2);

    private final int value;

    IdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
