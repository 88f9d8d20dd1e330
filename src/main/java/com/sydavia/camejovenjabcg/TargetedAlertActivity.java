/*
 * Screen where the user picks which alert categories to receive. The app id and category list come
 * from the starting Intent, and the list is pre-checked from the "alerts" set in default
 * preferences. Save stores the selection locally and then sends it to the server through
 * WebService. The activity is its own WebService listener, so onData reports the outcome and hides
 * the spinner that save showed.
 */
package com.sydavia.camejovenjabcg;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.sydavia.camejovenjabcg.fragments.targetedalert.MyTargetedAlertRecyclerViewAdapter;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TargetedAlertActivity extends AppCompatActivity implements WebService.Listener {
    
    private SharedPreferences sharedPreferences;
    private String mAppId;
    private ArrayList<String> mCategories;
    private RecyclerView mList;
    private MyTargetedAlertRecyclerViewAdapter mAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco is initialised before setContentView, so any Fresco view inflated here or by the
        // adapter finds it ready.
        Fresco.initialize(this);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        setContentView(R.layout.fragment_targetedalert_list);
        mAppId = this.getIntent().getStringExtra("appId");
        mCategories = this.getIntent().getStringArrayListExtra("categories");
        mAdapter = new MyTargetedAlertRecyclerViewAdapter(mCategories);
        // With nothing saved yet the default empty set leaves every category unchecked; the set
        // gives no order, hence the copy into a list.
        mAdapter.setSelectedCategories(new ArrayList<>(sharedPreferences.getStringSet("alerts", new HashSet<String>())));
        
        mList = (RecyclerView) findViewById(R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(this));
        mList.setAdapter(mAdapter);
    
    
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    
        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }
    
    @Override
    public void onData(String result, WebService.RequestCode requestCode) {
        // Only the exact body "true" counts as success; the empty string WebService returns on any
        // failure shows the error message.
        if (result.equals("true")) {
            Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.error_alert_settings), Toast.LENGTH_SHORT).show();
        }
        findViewById(R.id.loading_spinner).setVisibility(View.GONE);
    }
    
    private void save() {
        findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
        List<String> selection = mAdapter.getSelectedCategories();
        // commit writes synchronously before the request, so the local choice is kept whatever the
        // server answers.
        sharedPreferences.edit().putStringSet("alerts", new HashSet<>(selection)).commit();
        List<BasicNameValuePair> values = new ArrayList<>();
        values.add(new BasicNameValuePair("applicationId", mAppId));
        // An empty device id is sent if no token is stored under that preference key.
        values.add(new BasicNameValuePair("deviceId", sharedPreferences.getString(getString(R.string.pref_gcm_token), "")));
        // One "groups" pair per category makes the key repeat, e.g. groups=a&groups=b; an empty
        // selection adds none.
        for (String s: selection) {
            values.add(new BasicNameValuePair("groups", s));
        }
        // HttpMethod.JSON makes WebService send a GET to the JSON base URL with these pairs as
        // query parameters.
        WebService webService = new WebService(this,
                getString(R.string.sydavia_update_alert_settings),
                this,
                WebService.HttpMethod.JSON,
                WebService.RequestCode.UpdateAlertSettings);
        webService.execute(values.toArray(new NameValuePair[values.size()]));
    }
}
