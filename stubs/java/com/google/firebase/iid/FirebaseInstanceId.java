// Stand-in for firebase-iid's com.google.firebase.iid.FirebaseInstanceId, whose getInstanceId() needs Google's
// servers. The push token is made on the device (random, kept for the process), and the task has already succeeded.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = "local-" + UUID.randomUUID().toString().replace("-", "");

    private FirebaseInstanceId() {}

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
