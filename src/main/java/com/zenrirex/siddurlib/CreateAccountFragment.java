/*
 * Shows a registration screen that takes an email and the password twice. When all three fields
 * are filled and the passwords match, it sends a register request through ServerSync while a
 * non-cancelable progress dialog is shown. On success it stores the returned token, marks the user
 * as logged in, shows a confirmation and then tries to open the fragment named in its arguments.
 * On failure it passes the response to the progress listener. restoreState binds the fields that
 * submit reads, so it must run before submit.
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
import com.zenrirex.util.Logger;
import com.zenrirex.util.UiUtils;

public class CreateAccountFragment extends BaseFragment { 
	
	/**
	 * All four views are bound in restoreState and stay null until then.
	 */
	private EditText emailField;
	private EditText passwordField;
	private EditText verifyPasswordField;
	private Button finishButton;
	
	@NonNull
	@Override
	public String getScreenName() {
		return "SiddurLib - Create Account";
	}	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_create_account, container, false);	
	}

	@Override
	protected void restoreState(Bundle savedInstanceState, FragmentArguments args) {
		super.restoreState(savedInstanceState, args);

		setScreenInfo(true, "Create Account");

		emailField = findView(R.id.editTextEmail);
		passwordField = findView(R.id.editTextPassword);
		verifyPasswordField = findView(R.id.editTextVerifyPassword);
		finishButton = findView(R.id.btn_finish);
		// The same listener type checks the view id, so only this button triggers submit.
		finishButton.setOnClickListener(new FinishClickListener());
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

	private class FinishClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_finish) {
				submit();
			}
		}
	}
	
	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.create_account);
	}
	
	public void submit() {
		// An empty field stops the submit silently: no request is sent and no message is shown.
		if (emailField.getText().toString().length() == 0 || passwordField.getText().toString().length() == 0 || verifyPasswordField.getText().toString().length() == 0) return;
		// Mismatched passwords also return silently; for example, "abc1" and "abc2" send nothing.
		if (!passwordField.getText().toString().equals(verifyPasswordField.getText().toString())) return;
		final ProgressDialog progress = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait));
		// Without this the user could dismiss the dialog and act while the request is still
		// pending.
		progress.setCancelable(false);
		ServerSync.registerUser(activity, emailField.getText().toString(), passwordField.getText().toString(), new ApiCallbacks.ResponseCallback<ApiRequest.ApiResponse>() {

			@Override
			public void onResult(ApiRequest.ApiResponse response) {
				// A null response falls into the else branch, so showError can receive null.
				if (response != null && !response.hasError()) {				
					// optString does not throw when "token" is absent, so a reply without a token
					// still counts as success.
					ServerSync.setToken(activity, response.getDataObject().optString("token"));
					SettingsUtils.setUserLoggedIn(activity, true);

					UiUtils.showDialog(activity, activity.getString(R.string.log_in), activity.getString(R.string.log_in_successful), activity.getString(android.R.string.ok));
					try {
						// Opens the fragment named by ARG_KEY_BASE_FRAGMENT with its ARG_KEY_BASE_FRAGMENT_ARGS; a
						// missing argument or unknown class is caught and logged, and the user
						// stays on this screen after login.
						Class clazz = loadClass(getArguments().getString("ARG_KEY_BASE_FRAGMENT"));
						navigateTo(clazz, getArguments().getBundle("ARG_KEY_BASE_FRAGMENT_ARGS"));
					}
					catch (Exception ex) {
						Logger.printError(ex);
						ex.printStackTrace();
					}	
				}
				else {
					// The error is shown on the fragment's progress listener rather than in a
					// dialog.
					getProgressListener().showError(response);
				}
				
				// Runs on both branches; because navigation failures are caught above, the dialog
				// is still dismissed.
				progress.dismiss();
			}
		});
	}
}
