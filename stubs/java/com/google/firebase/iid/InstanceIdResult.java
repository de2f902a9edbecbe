// Stand-in for firebase-iid's com.google.firebase.iid.InstanceIdResult (the real AAR needs Google's servers).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
