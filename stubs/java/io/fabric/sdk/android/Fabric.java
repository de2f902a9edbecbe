// Stand-in for Fabric's io.fabric.sdk.android.Fabric (not served here). Plain: reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private static volatile Fabric instance;

    private Fabric() {}

    public static Fabric with(Context context, Object... kits) {
        instance = new Fabric();
        return instance;
    }
}
