// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.MessageType (not served here). TLFCache compares the
// message types and uses getValue() as the number that the MessageTypes config lists.
package com.tl.uic.model;

public enum MessageType {
    CLIENT_STATE(1),
    SCREENVIEW(2),
    CONTROL(4),
    LAYOUT(10),
    GESTURE(11),
    FORM_COMPLETION(12),
    GEOLOCATION(13);

    private final int value;

    MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
