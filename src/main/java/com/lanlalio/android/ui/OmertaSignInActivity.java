/*
 * Signs a user in, either with email and password or through a Facebook session, and ends by
 * storing chat credentials as an account and opening OmertaContactList. The email path runs
 * login(), then onPostLoadingFinished, which turns the returned token into a credential GET, then
 * onGetLoadingFinished. The Facebook path runs onSessionStateChange, which sends the access token
 * in a GET. Its reply reaches onGetLoadingFinished, which follows a "data" token with a second GET
 * before storing the credentials. startLoading and restoreView show and hide a loading overlay
 * around these requests. The sessionOpen, wasClicked and notDonator flags decide when Facebook
 * results and errors are acted on.
 */
package com.lanlalio.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.loopj.android.http.PersistentCookieStore;
import com.omerta.lanlalio.R;
import com.lanlalio.android.data.Application;
import com.lanlalio.android.data.account.AccountManager;
import com.lanlalio.android.data.account.CommonState;
import com.lanlalio.android.service.omertaconnection.OmertaHttpGet;
import com.lanlalio.android.service.omertaconnection.OmertaHttpPost;
import com.lanlalio.android.ui.dialog.OmertaRecoveryDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Implements both loading callbacks, so every POST and GET result or error started here returns to
 * this activity.
 */
public class OmertaSignInActivity extends AccountAdd implements OmertaHttpGet.LoadingCallback, OmertaHttpPost.LoadingCallback {

    private LinearLayout linearLayout;
    private FrameLayout loadingLayout;

    private TextView forgotPass;
    private Button bLogin;
    private LoginButton bFacebook;
    private EditText userView;
    private EditText passwordView;
    private ImageView loadingImage;
    private AnimationDrawable loadAnim;
    private TextView signUp;

    private UiLifecycleHelper uiHelper;
    /**
     * Keeps onSessionStateChange from sending the access token twice, because onResume and the
     * helper callback can both report the same opened session.
     */
    private boolean sessionOpen = false;
    /**
     * Set only by a Facebook button click, so the Facebook error toast appears only after a
     * sign-in attempt the user started.
     */
    private boolean wasClicked = false;
    /**
     * Set on a 402 reply, so that the session closing afterwards does not add the Facebook error
     * toast on top of the donator message.
     */
    private boolean notDonator = false;
    private String avatarURL;

    private PersistentCookieStore cookieStore;
    /**
     * Rebuilt on each onCreate with a persistent cookie store attached; login() clears those
     * cookies before each email sign-in.
     */
    public static DefaultHttpClient client;

    private static final String URL_FACEBOOK_GET = "https://chat-service.example/?module=Homepage.Social&action=Android&token=";
    private static final String URL_POST = "https://chat-service.example/?module=Homepage.Login";
    private static final String URL_GET = "https://chat-service.example/?module=Chat&action=GetMobileCred";

    /**
     * Compared with the status code carried in response.first of each loading result.
     */
    private static final int RESPONSE_OK = 200;
    private static final int NOT_DONATOR = 402;

    private Session.StatusCallback callback = new Session.StatusCallback() {

        @Override
        public void call(final Session session, final SessionState state, final Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper receives every lifecycle call below and routes Facebook session changes to
        // callback.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        setContentView(R.layout.omerta_activity_signin);


        // Connect timeout of 3000 ms and read timeout of 5000 ms; a connect timeout arrives in
        // onGetError as ConnectTimeoutException.
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 3000);
        HttpConnectionParams.setSoTimeout(params, 5000);
        client = new DefaultHttpClient(params);
        cookieStore = new PersistentCookieStore(this);
        client.setCookieStore(cookieStore);

        userView = (EditText)findViewById(R.id.et_username);
        passwordView = (EditText)findViewById(R.id.et_password);

        bLogin = (Button)findViewById(R.id.btn_login);
        bFacebook = (LoginButton)findViewById(R.id.facebook_login);

        forgotPass = (TextView)findViewById(R.id.tv_forgot_password);
        signUp = (TextView)findViewById(R.id.tv_signup);

        // A new Facebook attempt clears any earlier 402 result and marks the coming session change
        // as user-initiated.
        bFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notDonator = false;
                wasClicked = true;
            }
        });

        passwordView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only on ACTION_UP means one Enter press starts one login rather than
                // one on key down and another on key up; other keys are not consumed.
                if(event.getAction() == KeyEvent.ACTION_UP){
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            login();
                            return true;
                    }
                }
                return false;
            }
        });

        bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        forgotPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OmertaRecoveryDialog omertaRecoveryDialog = new OmertaRecoveryDialog(OmertaSignInActivity.this);
                omertaRecoveryDialog.show();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Replays a session that opened or closed while the activity was paused, so the flags and
        // the token request still run.
        Session session = Session.getActiveSession();
        if (session != null &&
                (session.isOpened() || session.isClosed())) {
            onSessionStateChange(session, session.getState(), null);
        }

        uiHelper.onResume();

        // A "SIGNOUT" action keeps this screen open even when account state exists; any other
        // action, or none, jumps straight to the contact list when the state is not empty.
        if (getIntent().getAction() != null) {
            if (!(getIntent().getAction().equals("SIGNOUT"))) {
                if (AccountManager.getInstance().getCommonState() != CommonState.empty) {
                    final Intent intent = OmertaContactList.createIntent(this);
                    startActivity(intent);
                    finish();
                }
            }
        } else {
            if (AccountManager.getInstance().getCommonState() != CommonState.empty) {
                final Intent intent = OmertaContactList.createIntent(this);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        // With no accounts left, leaving this screen closes the application, unless it is destroyed
        // to be recreated for a configuration change.
        if (!isChangingConfigurations() && (AccountManager.getInstance().getAccounts().size() == 0))
            Application.getInstance().requestToClose();
        uiHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the Facebook login result back so the session can change state.
        uiHelper.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    private void login() {

        // Clears cookies and removes every account before validating input, so even a rejected
        // form leaves no earlier account behind.
        cookieStore.clear();

        for (String account : AccountManager.getInstance().getAccounts()) {
            AccountManager.getInstance().removeAccount(account);
        }

        String email = userView.getText().toString();
        String password = passwordView.getText().toString();
        // Both fields must be non-empty and the email must contain "@"; "a@" passes, "abc" shows
        // wrong_email.
        if (!(email.equals("")) && !(password.equals(""))) {
            if (email.contains("@")) {
                startLoading();
                Map<String, String> data = new HashMap<String, String>();
                data.put("email", userView.getText().toString());
                data.put("pass", passwordView.getText().toString());

                OmertaHttpPost httpPost = new OmertaHttpPost(data, this);
                httpPost.setLoadingListener(this);
                // Only errors thrown while starting the request land here; the reply and any
                // request errors come back through the callbacks.
                try {
                    httpPost.execute(URL_POST);
                } catch (Exception e) {
                    Toast.makeText(OmertaSignInActivity.this, R.string.impossible_to_connect, Toast.LENGTH_SHORT).show();
                    restoreView();
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(OmertaSignInActivity.this, R.string.wrong_email, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(OmertaSignInActivity.this, R.string.please_fill_form, Toast.LENGTH_SHORT).show();
        }
    }

    private void restoreView() {
        // Hides the overlay only if startLoading ran; clearing loadAnim makes a second call skip
        // this block.
        if (linearLayout != null && loadAnim != null) {
            linearLayout.setEnabled(true);
            loadingLayout.setVisibility(View.GONE);
            loadAnim.stop();
            loadAnim = null;
        }
        userView.setText("");
        passwordView.setText("");
        // Closing the Facebook session leaves the next Facebook attempt starting from a closed
        // state.
        if (Session.getActiveSession() != null)
            Session.getActiveSession().closeAndClearTokenInformation();
    }

    public void startLoading() {

        // Views are looked up on each call, and restoreView's null check relies on these
        // assignments.
        loadingLayout = (FrameLayout) findViewById(R.id.load_layout);
        loadingImage = (ImageView) findViewById(R.id.iv_loading);
        linearLayout = (LinearLayout) findViewById(R.id.main_layout);

        linearLayout.setEnabled(false);
        loadingLayout.setVisibility(View.VISIBLE);
        // The clickable, focused overlay takes taps so they do not reach the form below while a
        // request runs.
        loadingLayout.setClickable(true);
        loadingLayout.requestFocus();

        loadAnim = (AnimationDrawable) loadingImage.getBackground();
        loadAnim.start();


        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }

    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {

        // The first opened state sends the token; a session opened without a token is closed,
        // which comes back here as a closed state.
        if (state.isOpened()) {
            if (!sessionOpen) {
                sessionOpen = true;
                if (session.getAccessToken() != null) {
                    startLoading();
                    OmertaHttpGet httpGet = new OmertaHttpGet(this);
                    httpGet.setLoadingListener(this);
                    httpGet.execute(URL_FACEBOOK_GET+session.getAccessToken());
                } else {
                    session.closeAndClearTokenInformation();
                }
            }
        } else if (state.isClosed() && wasClicked) {
            wasClicked = false;
            sessionOpen  = false;
            if (notDonator == false && AccountManager.getInstance().getCommonState() == CommonState.empty)
                Toast.makeText(OmertaSignInActivity.this, R.string.facebook_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPostLoadingFinished(Pair<Integer, String> response) {
        try {

            // On 200 the "data" field is itself a JSON string and is parsed again; a "message" in
            // it means the server refused the login and the message is shown.
            if (response.first == RESPONSE_OK) {
                JSONObject responseJson = new JSONObject(response.second);
                JSONObject tokenobj = new JSONObject(responseJson.getString("data"));

                if (tokenobj.has("message")) {
                    Toast.makeText(this, tokenobj.getString("message"), Toast.LENGTH_SHORT).show();
                    restoreView();
                }
                else {
                String token = tokenobj.getString("token");

                OmertaHttpGet httpGet = new OmertaHttpGet(this);
                httpGet.setToken(token);
                httpGet.setLoadingListener(this);
                httpGet.execute(URL_GET);
                }
            } else {
                Toast.makeText(OmertaSignInActivity.this, R.string.impossible_to_connect, Toast.LENGTH_SHORT).show();
                restoreView();
            }
        } catch (Exception e) {
            if (Session.getActiveSession() == null) {
                Toast.makeText(OmertaSignInActivity.this, R.string.impossible_to_connect, Toast.LENGTH_SHORT).show();
            }
            restoreView();
            e.printStackTrace();
        }
    }

    @Override
    public void onGetLoadingFinished(Pair<Integer, String> response) {

        try {
            // A 200 reply takes one of two shapes: a "data" object holding a token, as after the
            // Facebook GET, which triggers the credential GET; or xmpp_user and xmpp_pass, which
            // are stored under the first account type.
            if (response.first == RESPONSE_OK) {
                JSONObject loginDetails = new JSONObject(response.second);
                if (loginDetails.has("data")) {
                    JSONObject data = loginDetails.getJSONObject("data");
                    OmertaHttpGet httpGet = new OmertaHttpGet(this);
                    httpGet.setLoadingListener(this);
                    httpGet.setToken(data.getString("token"));
                    httpGet.execute(URL_GET);
                } else {
                    String usernameGet = loginDetails.getString("xmpp_user");
                    String passwordGet = loginDetails.getString("xmpp_pass");

                    AccountManager.getInstance().addAccount(
                            usernameGet,
                            passwordGet,
                            AccountManager.getInstance().getAccountTypes().get(0), false, true, false);

                    final Intent intent = OmertaContactList.createIntent(this);
                    startActivity(intent);
                    finish();
                }
            }
            else if (response.first == NOT_DONATOR) {
                notDonator = true;
                Toast.makeText(this, R.string.donator_check, Toast.LENGTH_SHORT).show();
                restoreView();
            } else {
                Toast.makeText(OmertaSignInActivity.this, R.string.impossible_to_connect, Toast.LENGTH_SHORT).show();
                restoreView();
            }
        } catch (Exception e) {
            // Both branches show the same toast; with a Facebook session present it is also
            // closed.
            e.printStackTrace();
            if (Session.getActiveSession() == null) {
                Toast.makeText(OmertaSignInActivity.this, R.string.impossible_to_connect, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(OmertaSignInActivity.this, R.string.impossible_to_connect, Toast.LENGTH_SHORT).show();
                Session.getActiveSession().closeAndClearTokenInformation();
            }
            restoreView();
        }
    }

    @Override
    public void onGetError(Exception e) {
        e.printStackTrace();
        // Only connect timeouts show a toast; any other error is just logged.
        if (e instanceof ConnectTimeoutException)
            Toast.makeText(this, R.string.connection_timeout, Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onPostError(Exception e) {
        e.printStackTrace();
        // Every POST error shows the timeout toast and closes the active Facebook session.
        Toast.makeText(this, R.string.connection_timeout, Toast.LENGTH_SHORT).show();
        Session.getActiveSession().closeAndClearTokenInformation();
    }
}
