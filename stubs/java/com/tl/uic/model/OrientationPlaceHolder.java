// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.OrientationPlaceHolder (not served here): holds the place of
// the client state (type 1) that TLFCache.updateOrientation fills in.
package com.tl.uic.model;

public class OrientationPlaceHolder extends MessagePlaceHolder {
    public OrientationPlaceHolder(String sessionId) {
        super("OrientationPlaceHolder", 1111111, sessionId);
    }
}
