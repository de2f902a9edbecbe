// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.ClickPlaceHolder (not served here): holds the place of
// a click (type 4) that TLFCache.updateClick fills in.
package com.tl.uic.model;

public class ClickPlaceHolder extends MessagePlaceHolder {
    public ClickPlaceHolder(String sessionId) {
        super("ClickPlaceHolder", 4444444, sessionId);
    }
}
