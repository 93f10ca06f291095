/*
 * Sends one form-encoded POST on a background thread through the HTTP client held in a static
 * field of OmertaSignInActivity, using the map given at construction as the form fields. It hands
 * the status code and UTF-8 body to a LoadingCallback on the UI thread. The listener must be set
 * before execute(url), because both onPostExecute and the timeout path call it. Any failure
 * delivers a null pair to onPostLoadingFinished, and a connect timeout is also reported to
 * onPostError.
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

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class OmertaHttpPost extends AsyncTask<String, String, Pair<Integer, String>> {

    private LoadingCallback listener;
    /**
     * Cast to Activity when a connect timeout occurs, so it must be one in that case.
     */
    private Context context;
    /**
     * The map is stored as given and its entries are read only in doInBackground, so they are
     * taken as they stand when the task runs.
     */
    private Map<String,String> mData;

    public interface LoadingCallback {
        void onPostLoadingFinished(Pair<Integer, String> result);
        void onPostError(Exception e);
    }

    public OmertaHttpPost(Map<String,String> mData,Context context) {
        this.context = context;
        this.mData = mData;
    }

    public void setLoadingListener(LoadingCallback listener) {
        this.listener = listener;
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {

        HttpPost httpPost = new HttpPost(params[0]);
        Log.e("params",params[0]);

        httpPost.addHeader("Content-Type","application/x-www-form-urlencoded");
        httpPost.addHeader("Charset","UTF-8");
        httpPost.addHeader("Accept","application/json");
        httpPost.addHeader("MobileApp", "LanlaLio");
        httpPost.addHeader("MobileDevice","Android");
        httpPost.addHeader("isMobile","1");
        Log.e("befdore sdk version","before sdk version/");
        // The unary plus keeps the int, and the concatenation turns it into text, so API 23 sends
        // "23".
        httpPost.addHeader("MobileOs",+ Build.VERSION.SDK_INT+"");
        httpPost.addHeader("X-Requested-With","XMLHttpRequest");

        Pair<Integer, String> res = null;
        try {
            // A null map throws here inside the try, so it also ends as a null result.
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

            // The map's iteration order sets the field order in the body; for example {a=1, b=x y}
            // encodes as a=1&b=x+y.
            for (Map.Entry<String,String> entry : mData.entrySet()) {
                nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }

            // Names and values are percent-escaped as UTF-8 bytes, matching the Charset header
            // above.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

            Log.e("before post","before psot");
            HttpResponse httpResponse = OmertaSignInActivity.client.execute(httpPost);
            Log.e("After post","After post");
            StatusLine statusLine = httpResponse.getStatusLine();
            byte[] resultByte = EntityUtils.toByteArray(httpResponse.getEntity());
            res = new Pair<>(statusLine.getStatusCode(), new String(resultByte, "UTF-8"));
        } catch (Exception e) {
            Log.e("error", "" + e.getMessage());
            // Only connect timeouts reach onPostError; other failures just leave res null.
            if (e instanceof ConnectTimeoutException) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // The UI thread already loops: a second, nested loop would never return.
                        boolean noLooper = Looper.myLooper() == null;
                        if (noLooper) {
                            Looper.prepare();
                        }
                        listener.onPostError(e);
                        if (noLooper) {
                            Looper.loop();
                        }
                    }
                });

            }
        }

        // This is null after any failure, and onPostExecute still passes it to
        // onPostLoadingFinished.
        return res;

    }


    @Override
    protected void onPostExecute(Pair<Integer, String> integerStringPair) {
        listener.onPostLoadingFinished(integerStringPair);
    }
}
