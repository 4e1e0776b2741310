// Stand-in for Firebase Instance ID's look-up result.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
