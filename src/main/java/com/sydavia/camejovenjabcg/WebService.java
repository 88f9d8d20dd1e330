/*
 * Runs one HTTP call on a background thread and hands the response body to a Listener on the UI
 * thread, tagged with the request code given at construction. The constructor picks the base URL
 * from resources, the JSON one for HttpMethod.JSON and the general one otherwise, and the endpoint
 * is appended to it. doInBackground turns the name/value pairs passed to execute into either GET
 * query parameters or a form POST body. Any failure yields an empty string, and an unresolvable
 * host also shows a dialog.
 */
package com.sydavia.camejovenjabcg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.UnknownHostException;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebService extends AsyncTask<NameValuePair, Integer, String>{
	
	public static final String TAG = "WebService";
	
	public enum HttpMethod {
		GET,
		POST,
		PUT,
		JSON
	};
	
	public enum RequestCode {
		None,
        GCM_Register,
        GCM_Unregister,
        CheckConfigUpdate,
        GetConfig,
        UpdateAlertSettings,
        CheckScriptUpdate,
        GetScript,
        LogOpenedGCM,
        GetAppsByName
	}
	
	/**
	 * Informed with the response from the server and the request code.
	 */
	public interface Listener {
		/**
		 * Called on the UI thread; the request code lets one listener tell apart several calls it
		 * started.
		 */
		public void onData(String data, RequestCode requestCode);
	}
	
	// Private Variables
	private String mWebServiceUrl;
	private String mEndPoint;
	private HttpMethod mMethod;
	private Listener mListener;
	private RequestCode mRequestCode;
    private Context mContext;
	
	// Shared HTTP client
	private static HttpClient sHttpClient = new DefaultHttpClient();
	
	/**
	 * Creates a webservice task, which will go to url <baseWebService/method>, then when finished,
	 * will pass the response to Listener listener.
	 * @param method	The path after the base webservice url
	 * @param listener	The interface which will be notified with the response.
	 */
	public WebService(Context context, String method, Listener listener, HttpMethod httpMethod) {
        // RequestCode.None is used when the caller has no need to tell responses apart.
        this(context, method, listener, httpMethod, RequestCode.None);
    }

    public WebService(Context context, String method, Listener listener, HttpMethod httpMethod, RequestCode requestCode) {
        super();
        if (httpMethod == HttpMethod.JSON) {
            this.mWebServiceUrl = context.getString(R.string.sydavia_json_webservice_url);
        } else {
            this.mWebServiceUrl = context.getString(R.string.sydavia_webservice_url);
        }
        this.mEndPoint = method;
        this.mListener = listener;
        this.mMethod = httpMethod;
        this.mRequestCode = requestCode;
        // The context is kept for error strings and the dialog, so it should be one that can show
        // a dialog, such as an Activity.
        this.mContext = context;
    }

	@Override
	protected String doInBackground(NameValuePair... params) {
		// Stays empty when no request is built (PUT has no case below) or the call throws, so
		// listeners get "" and never null.
		String result = "";
		HttpUriRequest method = null;
		
		try {
			switch (mMethod) {
				case GET:
                // JSON and GET build the same request and differ only in base URL; e.g. endpoint
                // "x" with pairs a=1, a=2 gives base + "x?a=1&a=2", each value URL-encoded by
                // Uri.Builder.
                case JSON:
					Uri.Builder uriBuilder = Uri.parse(mWebServiceUrl + mEndPoint).buildUpon();
					for (NameValuePair nvp : params) {
						uriBuilder.appendQueryParameter(nvp.getName(), nvp.getValue());
					}
					String url = uriBuilder.build().toString();
					method = new HttpGet(url);
					
					Log.v(TAG, url);
					
					break;
				case POST:
					method = new HttpPost(mWebServiceUrl + mEndPoint);
					((HttpPost) method).setEntity(new UrlEncodedFormEntity(Arrays.asList(params), "UTF-8"));
					break;
			}
			
			if (method != null) {
				// The client is static and shared by all tasks, so the user agent is set on it
				// before every execute.
				sHttpClient.getParams().setParameter("http.useragent", "android");
				
				HttpResponse response = sHttpClient.execute(method);
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (UnknownHostException e) {
            // An unresolvable host is treated as no connection and reported to the user; the
            // result stays empty.
            showErrorPopUp(mContext.getString(R.string.error_no_internet_title),
                    mContext.getString(R.string.error_no_internet));
        } catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
		return result;
	}

    private void showErrorPopUp(final String title, final String message) {
        // doInBackground is off the UI thread, so the dialog is posted to the main looper to be
        // built there.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(title);
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            // The dialog is not cancelable, so this button is the only way to
                            // dismiss it; it does nothing else.
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }
	
	@Override
	protected void onPostExecute(String data) {
		// Runs on the UI thread after doInBackground; data is never null, because result starts as
		// "".
		Log.v(TAG, data);
		mListener.onData(data, mRequestCode);
	}

}
