/*
 * Runs on the IntentService worker thread, so the blocking token request does not stall the UI. It
 * stores the token in preferences and Config.gcm_token, then sends the app id from the intent with
 * the token to the register-device service, and only logs the answer.
 */
package com.sydavia.camejovenjabcg.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.sydavia.camejovenjabcg.Config;
import com.sydavia.camejovenjabcg.R;
import com.sydavia.camejovenjabcg.WebService;

import org.apache.http.message.BasicNameValuePair;

/**
 * Gets this device's push token, keeps it, and registers it with the web service for the app
 * given in the "appId" extra.
 */
public class RegistrationIntentService extends IntentService implements WebService.Listener {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = InstanceID.getInstance(this).getToken(getPackageName(), "GCM");
        // The token is saved before registration is attempted, so it is kept even if the web call
        // fails.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(getString(R.string.pref_gcm_token), token).commit();
        Config.gcm_token = token;

        WebService registerService = new WebService(this, getString(R.string.sydavia_register_device), this,
                WebService.HttpMethod.JSON, WebService.RequestCode.GCM_Register);
        // The device is registered under the application id from the starting intent, not
        // Config.appId.
        registerService.execute(
                new BasicNameValuePair("applicationId", intent.getStringExtra("appId")),
                new BasicNameValuePair("deviceId", token)
        );
    }

    @Override
    public void onData(String data, WebService.RequestCode requestCode) {
        Log.v(TAG, "Device registered: " + data);
    }
}
