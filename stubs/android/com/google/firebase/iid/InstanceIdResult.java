// Stand-in for Firebase's InstanceIdResult (Google's push service can't be had here): the device's push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
