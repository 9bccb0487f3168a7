/*
 * Shows a password reset screen that takes an email address twice. When both entries are non-empty
 * and equal, it sends a forgot-password request through ServerSync behind a non-cancelable
 * progress dialog. On success it shows the server's "msg" text; on failure it passes the response
 * to the progress listener. The fields are bound in restoreState, which must run before
 * submitReset.
 */
package com.zenrirex.siddurlib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zenrirex.http.ApiCallbacks;
import com.zenrirex.siddurlib.sync.ApiRequest;
import com.zenrirex.siddurlib.sync.ServerSync;
import com.zenrirex.util.UiUtils;

public class ForgotPasswordFragment extends BaseFragment { 
	@NonNull
	@Override
	public String getScreenName() {
		return "SiddurLib - Forgot Password";
	}	
	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.forgot_password);
	}
	
	/**
	 * Bound in restoreState; null before it runs.
	 */
	private EditText emailField;
	private EditText confirmEmailField;
	private Button resetButton;
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_forgot_password, container, false);	
	}

	@Override
	protected void restoreState(Bundle savedInstanceState, FragmentArguments args) {
		super.restoreState(savedInstanceState, args);

		setScreenInfo(true, "Forgot Password");

		emailField = findView(R.id.editTextEmail);
		confirmEmailField = findView(R.id.editTextConfirmEmail);
		resetButton = findView(R.id.btn_resetMyPassword);
		resetButton.setOnClickListener(new ResetClickListener());
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

	private class ResetClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_resetMyPassword) {
				submitReset();
			}
		}
	}
	
	
	public void submitReset() {
		// An empty field stops the reset silently, with no request and no message.
		if (emailField.getText().toString().length() == 0 || confirmEmailField.getText().toString().length() == 0) return;
		// The two entries must match exactly, case included; "A@x" and "a@x" send nothing.
		if (!emailField.getText().toString().equals(confirmEmailField.getText().toString())) return;
		// Not cancelable, so the dialog stays up until the callback below dismisses it.
		final ProgressDialog progress = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait));
		progress.setCancelable(false);
		ServerSync.forgotPassword(activity, emailField.getText().toString(), new ApiCallbacks.ResponseCallback<ApiRequest.ApiResponse>() {

			@Override
			public void onResult(ApiRequest.ApiResponse response) {
				if (response != null && !response.hasError()) {				
					// optString does not throw when "msg" is missing from the reply.
					String msg = response.getDataObject().optString("msg");
					UiUtils.showDialog(activity, activity.getString(R.string.success), msg, activity.getString(android.R.string.ok));
				}
				else {
					// A null response also arrives here and is passed to showError as is.
					getProgressListener().showError(response);
				}
				
				// Dismissed after either branch has finished showing its result.
				progress.dismiss();
			}
		});
	}
}
