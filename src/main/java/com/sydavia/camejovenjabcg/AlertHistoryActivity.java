/*
 * Shows the alert history for this device: onCreate sends a JSON request with the app id and
 * device token held in Config, and onData, called back by WebService, turns the returned array
 * into AlertHistoryItem objects with Gson and gives them to the adapter. The list starts with an
 * empty adapter that is replaced once data arrives, and an empty result hides the list instead.
 * The loading spinner is hidden after every response, whether or not it parsed.
 */
package com.sydavia.camejovenjabcg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class AlertHistoryActivity extends AppCompatActivity implements WebService.Listener {

    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_alert_history);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A null list makes getItemCount return 0, so the recycler has an adapter that draws
        // nothing until onData swaps in the real one.
        mRecyclerView.setAdapter(new AlertHistoryAdapter(null));

        WebService webService = new WebService(this, getResources().getString(R.string.sydavia_json_get_alert_history), this, WebService.HttpMethod.JSON, WebService.RequestCode.None);
        // Config.appId and Config.gcm_token must already be set, by Config.init or
        // Config.parseConfig, before this request goes out.
        webService.execute(new BasicNameValuePair("applicationId", Config.appId), new BasicNameValuePair("deviceToken", Config.gcm_token));

        findViewById(R.id.tv_preferences).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TargetedAlertActivity.class);
                // Passes on the extras this activity was started with, so the preferences screen
                // receives the same app id and category list.
                intent.putExtra("appId", getIntent().getStringExtra("appId"));
                intent.putStringArrayListExtra("categories", getIntent().getStringArrayListExtra("categories"));
                startActivity(intent);
            }
        });

        findViewById(R.id.tv_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    @Override
    public void onData(String data, WebService.RequestCode requestCode) {
        try {
            // throws if the response is not a JSON array
            new JSONArray(data);
            Gson mGson = new Gson();
            // Gson matches JSON keys to the field names of AlertHistoryItem exactly, so an element
            // like {"Message":"Hi","SendOn":"..."} fills Message and SendOn.
            ArrayList<AlertHistoryItem> mAlertHistoryItems = mGson.fromJson(data,
                    new TypeToken<List<AlertHistoryItem>>() {
                    }.getType());
            // An empty array hides the list; any exception above skips both branches and leaves
            // the empty adapter in place.
            if (mAlertHistoryItems.size() > 0) {
                AlertHistoryAdapter adapter = new AlertHistoryAdapter(mAlertHistoryItems);
                mRecyclerView.setAdapter(adapter);
            } else {
                mRecyclerView.setVisibility(View.GONE);
            }

        } catch (Exception e) {
        }
        // Runs after the try block, so the spinner goes away even when the response was not a
        // valid JSON array.
        findViewById(R.id.loading_spinner).setVisibility(View.GONE);
    }

    private class AlertHistoryItem {

        public String Message;
        public String SendOn;
        public String TargetedModule;
    }

    private class AlertHistoryAdapter extends RecyclerView.Adapter {


        private ArrayList<AlertHistoryItem> alerts;
        private LayoutInflater layoutInflater;

        private AlertHistoryAdapter(ArrayList<AlertHistoryItem> alerts){
            this.alerts = alerts;
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = layoutInflater.inflate(R.layout.fragment_alert_history_item, null);
            return new AlertHistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // position is always below getItemCount, so alerts is non-null whenever this is
            // called.
            AlertHistoryItem item = alerts.get(position);
            ((AlertHistoryViewHolder) holder).setText(item);
        }

        @Override
        public int getItemCount() {
            return alerts != null ? alerts.size() : 0;
        }
    }

    private class AlertHistoryViewHolder extends RecyclerView.ViewHolder {
        protected TextView mMessage, mTime;

        public AlertHistoryViewHolder(View view) {
            super(view);
            mMessage = (TextView) view.findViewById(R.id.textView_message);
            mTime = (TextView) view.findViewById(R.id.textView_time);
        }

        private void setText(AlertHistoryItem item) {
            mMessage.setText(item.Message);
            mTime.setText(item.SendOn);
        }
    }
}
