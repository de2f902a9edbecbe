// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.LayoutPlaceHolder (not served here): holds the place of
// a layout (type 10) captured later.
package com.tl.uic.model;

public class LayoutPlaceHolder extends MessagePlaceHolder {
    public LayoutPlaceHolder(String sessionId) {
        super("LayoutPlaceHolder", 1010101, sessionId);
    }
}
