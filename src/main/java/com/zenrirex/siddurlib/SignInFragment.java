/*
 * Lets a user sign in with email and password or through Facebook, then returns to the screen that
 * opened sign-in. The password field's editor action sends the email login. The Facebook button's
 * callback hands its token to loginWithToken. Both success paths store the server token, mark the
 * user logged in and show a confirmation dialog, then open the fragment named under
 * ARG_KEY_BASE_FRAGMENT with its saved arguments, or pop back when no target was given. Popping
 * back goes through the two overrides below, which tag the returned arguments with
 * ARG_KEY_COMING_BACK_FROM_SIGN_IN so the previous screen can tell where it came from.
 */
package com.zenrirex.siddurlib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrirex.app.AppConfig;
import com.zenrirex.app.NavigationOptions;
import com.zenrirex.http.ApiCallbacks;
import com.zenrirex.modules.ActivityModuleFacebook;
import com.zenrirex.siddurlib.sync.ApiRequest;
import com.zenrirex.siddurlib.sync.ServerSync;
import com.zenrirex.util.Logger;
import com.zenrirex.util.UiUtils;

public class SignInFragment extends BaseFragment {

    private EditText emailField;
    private EditText passwordField;

    private TextView forgotPasswordButton;
    private TextView createAccountButton;
    private TextView whyCreateAccountButton;
    private TextView accountExplanation;
    private ImageView siddurLogo;

    private Button facebookButton;

    /**
     * Must run before any listener is attached in restoreState, because every view field stays
     * null until it is found here.
     */
    private void bindViews() {
        emailField = findView(R.id.editTextEmail);
        passwordField = findView(R.id.editTextPassword);
        forgotPasswordButton = findView(R.id.btn_forgot);
        facebookButton = findView(R.id.btn_loginWIthFacebook);
        createAccountButton = findView(R.id.btn_createAccount);
        siddurLogo = findView(R.id.ivSiddurLogo);
        accountExplanation = findView(R.id.siddurAccountExplanation);
        whyCreateAccountButton = findView(R.id.btn_whyCreateAccount);
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "SiddurLib - Sign In";
    }

    @Override
    public String getTitle(Context context) {
        // When the package name contains this substring, a fixed English title replaces the
        // localized string resource.
        if (AppConfig.packageName.contains("artscroll")) {
            return "Sign In - Siddur Account";
        }

        return context.getString(R.string.signin);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_in, container, false);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState, FragmentArguments arguments) {
        super.restoreState(savedInstanceState, arguments);
        setScreenInfo(true, "Sign In");
        bindViews();

        // One listener instance serves all four buttons and dispatches on the clicked view's id.
        final SignInClickListener clickListener = new SignInClickListener();
        forgotPasswordButton.setOnClickListener(clickListener);
        createAccountButton.setOnClickListener(clickListener);
        whyCreateAccountButton.setOnClickListener(clickListener);
        facebookButton.setOnClickListener(clickListener);
        // Facebook log in is offered only when the host gave a Facebook app id.
        facebookButton.setVisibility(getModule().getFacebookModule() != null ? View.VISIBLE : View.GONE);

        // This is the same package-name check as in getTitle. It swaps the logo for the account
        // explanation text and the why-create-account link, which the layout otherwise leaves as
        // they are.
        if (AppConfig.packageName.contains("artscroll")) {
            siddurLogo.setVisibility(View.GONE);
            accountExplanation.setVisibility(View.VISIBLE);
            whyCreateAccountButton.setVisibility(View.VISIBLE);
        }

        //Password field "ENTER" click listener; only handled when both fields are filled in
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An Enter key-down event or the soft keyboard's Done (delivered with a null
                // event) triggers login; the key-up sends nothing. Empty email or password returns
                // false, so nothing is sent.
                if ((event == null && actionId == EditorInfo.IME_ACTION_DONE || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        && emailField.getText().toString().length() != 0
                        && passwordField.getText().toString().length() != 0) {
                    // The dialog cannot be cancelled, so the user cannot act again until the
                    // server answers. It is dismissed only at the end of the callback, after
                    // navigation has started.
                    final ProgressDialog progress = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait));
                    progress.setCancelable(false);
                    ServerSync.loginUser(activity, emailField.getText().toString(), passwordField.getText().toString(),
                            new ApiCallbacks.ResponseCallback<ApiRequest.ApiResponse>() {
                                @Override
                                public void onResult(ApiRequest.ApiResponse result) {

                                    // A null result and an error result both go to the progress
                                    // listener's error display. The fragment stays open so the
                                    // user can correct the fields and press Enter again.
                                    if (result == null || result.hasError()) {
                                        //show error message
                                        getProgressListener().showError(result);
                                    } else {
                                        ServerSync.setToken(activity, result.getDataObject().optString("token"));
                                        SettingsUtils.setUserLoggedIn(activity, true);
                                        // The success dialog is shown before navigating, so it
                                        // appears over whichever screen comes next.
                                        UiUtils.showDialog(activity, activity.getString(R.string.log_in),
                                                activity.getString(R.string.log_in_successful),
                                                activity.getString(android.R.string.ok));
                                        // A target passed in by the opener is opened only if that
                                        // class is not already in the back stack. If it is already
                                        // there, nothing navigates and this screen stays. A target
                                        // is opened without being added to the back stack.
                                        if (getArguments() != null && getArguments().getString("ARG_KEY_BASE_FRAGMENT") != null) {
                                            try {
                                                Class backClass = loadClass(getArguments().getString("ARG_KEY_BASE_FRAGMENT"));
                                                if (!isInBackStack(backClass)) {
                                                    navigateTo(backClass, getArguments().getBundle("ARG_KEY_BASE_FRAGMENT_ARGS"),
                                                            new NavigationOptions().setAddToBackStack(false));
                                                }
                                            } catch (Exception e) {
                                                // A class name that fails to load, or a navigation
                                                // that throws, is only logged, and the screen stays
                                                // as it is.
                                                Logger.printError(e);
                                            }
                                        } else {
                                            // With no target, this returns to the previous screen,
                                            // and the override below adds the return flag.
                                            popBackFragment();
                                        }
                                    }

                                    progress.dismiss();
                                }
                            });
                    // Returning true reports the action as handled, so the editor does not also
                    // apply its default handling.
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //hide skip button if we're coming from fragment that wants to hide it
        if (getArguments() == null || !getArguments().getBoolean("ARG_KEY_HIDE_SKIP")) {
            inflater.inflate(R.menu.menu_with_skip, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_skip) {
            // Skipping leaves the same way as a login with no target, so the previous screen still
            // receives the sign-in return flag.
            popBackFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Facebook counterpart of the password login. It sends the Facebook token to the server and
     * handles the result the same way, except that the progress dialog is dismissed before the
     * result is examined.
     */
    private void loginWithToken(final String facebookToken) {
        final ProgressDialog progress = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait));
        progress.setCancelable(false);
        ServerSync.loginWithFacebook(activity, facebookToken,
                new ApiCallbacks.ResponseCallback<ApiRequest.ApiResponse>() {
                    @Override
                    public void onResult(ApiRequest.ApiResponse result) {
                        progress.dismiss();
                        if (result == null || result.hasError()) {
                            getProgressListener().showError(result);
                        } else {
                            SettingsUtils.setUserLoggedIn(activity, true);
                            ServerSync.setToken(activity, result.getDataObject().optString("token"));
                            UiUtils.showDialog(activity, activity.getString(R.string.log_in),
                                    activity.getString(R.string.log_in_successful), activity.getString(android.R.string.ok));
                            if (getArguments() != null && getArguments().getString("ARG_KEY_BASE_FRAGMENT") != null) {
                                try {
                                    Class backClass = loadClass(getArguments().getString("ARG_KEY_BASE_FRAGMENT"));
                                    if (!isInBackStack(backClass)) {
                                        navigateTo(backClass, getArguments().getBundle("ARG_KEY_BASE_FRAGMENT_ARGS"),
                                                new NavigationOptions().setAddToBackStack(false));
                                    }
                                } catch (Exception e) {
                                    Logger.printError(e);
                                }
                            } else {
                                popBackFragment();
                            }
                        }
                    }
                });
    }

    @Override
    public void popBackFragment() {
        // Starts from the arguments kept for the previous screen, or a new bundle if there are
        // none. It calls the base popBackFragmentWithArgs directly rather than the override below.
        Bundle args = getBackArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putBoolean("ARG_KEY_COMING_BACK_FROM_SIGN_IN", true);
        super.popBackFragmentWithArgs(args);
    }

    @Override
    public void popBackFragmentWithArgs(Bundle args) {
        // Callers may pass null, so a fresh bundle is made and the flag can always be added.
        if (args == null) {
            args = new Bundle();
        }
        args.putBoolean("ARG_KEY_COMING_BACK_FROM_SIGN_IN", true);
        super.popBackFragmentWithArgs(args);
    }

    private class SignInClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.btn_forgot) {
                navigateTo(ForgotPasswordFragment.class, null);
            } else if (viewId == R.id.btn_createAccount) {
                final Bundle args = new Bundle();
                // The return target is passed on to account creation. With no target given to this
                // fragment, it is this screen's own previous screen and that screen's arguments.
                // Otherwise it is the target and arguments this fragment received, unchanged.
                if (getArguments() == null || getArguments().getString("ARG_KEY_BASE_FRAGMENT") == null) {
                    args.putString("ARG_KEY_BASE_FRAGMENT", getBackClassName());
                    args.putBundle("ARG_KEY_BASE_FRAGMENT_ARGS", getBackArguments());
                } else {
                    args.putString("ARG_KEY_BASE_FRAGMENT", getArguments().getString("ARG_KEY_BASE_FRAGMENT"));
                    args.putBundle("ARG_KEY_BASE_FRAGMENT_ARGS", getArguments().getBundle("ARG_KEY_BASE_FRAGMENT_ARGS"));
                }
                navigateTo(CreateAccountFragment.class, args);
            } else if (viewId == R.id.btn_loginWIthFacebook) {
                // Reachable only when the Facebook module exists, since the button is hidden
                // otherwise. A successful Facebook login passes its token to loginWithToken.
                getModule().getFacebookModule().login(false, false, false, true, new ActivityModuleFacebook.FacebookLoginCallback() {
                    @Override
                    public void onLoginSucceeded(String facebookToken) {
                        loginWithToken(facebookToken);
                    }

                    @Override
                    public void onLoginFailed() {

                    }
                });
            } else if (viewId == R.id.btn_whyCreateAccount) {
                navigateTo(WhyCreateAccountFragment.class, null);
            }
        }
    }

}
