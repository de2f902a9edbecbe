/*
 * Placeholder message tagged with a fixed type number and the given message id.
 */
package com.tl.uic.model;

public class GesturePlaceHolder extends MessagePlaceHolder {

    private static final int TYPE_ID = 7777777;

    public GesturePlaceHolder(String messageId) {
        super("GesturePlaceHolder", TYPE_ID, messageId);
    }
}
