// Stand-in for the IBM EO core's com.ibm.eo.model.OrientationData, which is not served here.
// Its callers (TLFCache) only create it through the environmental data service and hand it back to EOCore.postMessage.
package com.ibm.eo.model;

/** The device orientation at the time it was taken, passed along with each posted message. */
public class OrientationData {
    private final int rotation;

    public OrientationData(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }
}
