/*
 * Runs one GET on a background thread through the HTTP client held in a static field of
 * OmertaSignInActivity, then hands the status code and UTF-8 body to a LoadingCallback on the UI
 * thread. Set the listener, and optionally the token, before execute(url), because both
 * onPostExecute and the timeout path call the listener. A failed request delivers a null pair to
 * onGetLoadingFinished, and a connect timeout is also reported to onGetError.
 */
package com.lanlalio.android.service.omertaconnection;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.lanlalio.android.ui.OmertaSignInActivity;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

public class OmertaHttpGet extends AsyncTask<String, String, Pair<Integer, String>> {

    /**
     * Must be an Activity whenever a connect timeout occurs, because the error path casts it to
     * reach the UI thread.
     */
    private Context mContext;
    private LoadingCallback listener;
    /**
     * Sent as the MobileToken header only when non-null, and read in doInBackground, so it must be
     * set before execute.
     */
    private String token;

    public interface LoadingCallback {
        void onGetLoadingFinished(Pair<Integer, String> result);

        void onGetError(Exception e);
    }

    public OmertaHttpGet(Context mContext) {
        this.mContext = mContext;
    }

    public void setToken(String token) {
        this.token = token;
    }


    public void setLoadingListener(LoadingCallback listener) {
        this.listener = listener;
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {

        // Only params[0] is used, as the URL; any further parameters are ignored.
        HttpGet httpGet = new HttpGet(params[0]);
        Log.e("Requesting", params[0]);

        httpGet.addHeader("Charset", "UTF-8");
        httpGet.addHeader("Accept", "application/json");
        httpGet.addHeader("X-Requested-With", "XMLHttpRequest");

        httpGet.addHeader("MobileApp", "LanlaLio");
        httpGet.addHeader("MobileDevice", "Android");
        httpGet.addHeader("isMobile", "1");
        // Sends the SDK level as a decimal string, for example MobileOs: 21 on API 21.
        httpGet.addHeader("MobileOs", "" + Build.VERSION.SDK_INT);
        if (token != null) {
            httpGet.addHeader("MobileToken", token);
        }

        Pair<Integer, String> res = null;

        try {
            HttpResponse httpResponse = OmertaSignInActivity.client.execute(httpGet);
            StatusLine statusLine = httpResponse.getStatusLine();
            // Reads the whole body and decodes it as UTF-8 whatever charset the response declares.
            byte[] resultByte = EntityUtils.toByteArray(httpResponse.getEntity());
            res = new Pair<>(statusLine.getStatusCode(), new String(resultByte, "UTF-8"));
        } catch (Exception e) {
            Log.e("error", "" + e.getMessage());
            // Only connect timeouts reach onGetError; any other exception just leaves res null.
            if (e instanceof ConnectTimeoutException) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        // The UI thread already loops: a second, nested loop would never return.
                        boolean noLooper = Looper.myLooper() == null;
                        if (noLooper) {
                            Looper.prepare();
                        }
                        listener.onGetError(e);
                        if (noLooper) {
                            Looper.loop();
                        }
                    }
                });

            }
        }
        // This is null after any failure, and onPostExecute passes it on unchanged.
        return res;

    }


    @Override
    protected void onPostExecute(Pair<Integer, String> integerStringPair) {
        listener.onGetLoadingFinished(integerStringPair);
    }
}
