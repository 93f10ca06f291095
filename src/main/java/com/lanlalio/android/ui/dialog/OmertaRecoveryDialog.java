/*
 * Collects an email address and posts it to the forgotten-password endpoint through
 * OmertaHttpPost. The dialog acts as that request's loading callback. A status of 200 brings up a
 * success alert; any other result shows a connection-error toast. The dialog closes once a result
 * arrives.
 */
package com.lanlalio.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.omerta.lanlalio.R;
import com.lanlalio.android.service.omertaconnection.OmertaHttpPost;
import com.lanlalio.android.ui.OmertaSignInActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;

public class OmertaRecoveryDialog extends Dialog implements
		OmertaHttpPost.LoadingCallback {

	private static final String URL_FORGOT_PASSWORD = "https://chatservice.example/?module=Login&action=Forgottenpassword";
	private Button bRecover;
	private EditText etEmail;
	private DefaultHttpClient client;

	public OmertaRecoveryDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A ColorDrawable of 0 is fully transparent, so only the layout's own background shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.omerta_accountrecovery_dialog);
		setTitle(R.string.enter_email);
		bRecover = (Button) findViewById(R.id.btn_recover);
		etEmail = (EditText) findViewById(R.id.et_username);
		this.client = OmertaSignInActivity.client;
		setupListener();
	}

	/**
	 * Method to setup listeners
	 */
	private void setupListener() {
		bRecover.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Input is sent only if it contains an "@", so "ab" is silently ignored; the
				// dialog stays open with no message.
				if (!etEmail.getText().toString().equals("")
						&& etEmail.getText().toString().contains("@")) {
					Map<String, String> data = new HashMap<String, String>();
					// The server receives a single form field named "email" holding the raw text.
					data.put("email", etEmail.getText().toString());
					OmertaHttpPost httpPost = new OmertaHttpPost(data,
							getContext());
					// Registering this dialog before execute ensures onPostLoadingFinished and
					// onPostError are delivered here.
					httpPost.setLoadingListener(OmertaRecoveryDialog.this);
					httpPost.execute(URL_FORGOT_PASSWORD);
				}

			}
		});
	}

	@Override
	public void onPostLoadingFinished(Pair<Integer, String> result) {
		// String concatenation turns a null result into the text "null" in the log.
		Log.e("Response", "" + (result == null ? null : result.first));
		// Only status 200 counts as success. Any other status, or a failed request (null), shows
		// the connection error.
		if (result != null && result.first == 200) {
			new AlertDialog.Builder(getContext())
					.setMessage(R.string.email_sent)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).setTitle(R.string.success).show();
		} else {
			Toast.makeText(getContext(), R.string.connection_error,
					Toast.LENGTH_SHORT).show();
		}
		// The dialog closes after either outcome, so a failed attempt needs the dialog to be
		// opened again.
		dismiss();

	}

	/**
	 * Errors are only printed here; the null result that follows shows the connection error.
	 */
	@Override
	public void onPostError(final Exception exception) {
		exception.printStackTrace();
	}
}
