/*
 * Stand-in for Google Play services' InstanceID (no push service here): the token is made once on
 * this device for the given sender and scope, kept, and given again on each later call.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InstanceID {

    private final SharedPreferences mStore;

    private InstanceID(Context context) {
        mStore = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope) {
        String key = authorizedEntity + "|" + scope;
        String token = mStore.getString(key, null);
        if (token == null) {
            // Local random UUID; real tokens come from a server.
            token = UUID.randomUUID().toString();
            mStore.edit().putString(key, token).commit();
        }
        return token;
    }
}
