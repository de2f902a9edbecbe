// Stand-in for the IBM EO core's module interface (com.ibm.eo.EOLifecycleObject), which is not served here.
// Written from its one implementer, com.tl.uic.TealeafEOLifecycleObject, and EOCore.getInstance().
package com.ibm.eo;

import java.net.HttpURLConnection;
import java.util.HashMap;

/** A module plugged into the EO core: its switches, its HTTP headers and cookies, and hooks the core calls back. */
public interface EOLifecycleObject {
    boolean disable();

    boolean enable();

    boolean isEnabled();

    String name();

    HashMap<String, String> httpHeaders(String sessionId, String data);

    String cookies(String domain);

    boolean postResponse(HttpURLConnection connection, String url);

    void displayUpdate();

    void applicationInBackground();
}
