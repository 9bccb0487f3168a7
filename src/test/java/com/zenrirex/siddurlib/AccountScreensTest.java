/*
 * Runs the account screens inside the full MainActivity started by AppStart. The screens talk to
 * the server that AppStart.register creates users on. Each flow is followed to its result: the
 * login flag in SettingsUtils, the token in default shared preferences, the dialog shown and the
 * fragment that is now current. Every test begins on the sign-in screen. click and idle run queued
 * main-looper work, while waitFor polls for results that depend on network replies. The Facebook
 * failure path is driven by calling the SDK's session callbacks directly.
 */
package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lorlazo.app.AppStart.dialogMessage;
import static com.lorlazo.app.AppStart.idle;
import static com.lorlazo.app.AppStart.register;
import static com.lorlazo.app.AppStart.waitFor;

import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.facebook.Session;
import com.facebook.SessionState;
import com.lorlazo.app.AppStart;
import com.lorlazo.app.MainActivity;
import com.lorlazo.app.MainFragment;
import com.lorlazo.app1180.R;
import com.zenrirex.modules.ActivityModuleFacebook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

/** Sign in, Facebook log in, create account, forgot password and why-create against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private MainActivity activity;

    @Before
    public void openSignIn() throws Exception {
        activity = AppStart.start();
        // Forgets the Play services dialog of the start, so that only this screen's dialogs count.
        ShadowAlertDialog.reset();
        // Opens the sign-in screen by its route name; the later tests expect SignInFragment to be
        // current afterwards.
        activity.openUrl("signin");
        idle();
    }

    /**
     * Sets the text directly on the current fragment's view, so no key events or editor actions
     * fire.
     */
    private void type(int id, String text) {
        ((EditText) activity.getCurrentFragment().getView().findViewById(id)).setText(text);
    }

    /**
     * performClick runs the listener at once, and idle then runs what the listener posted, such as
     * a fragment change.
     */
    private void click(int id) {
        activity.getCurrentFragment().getView().findViewById(id).performClick();
        idle();
    }

    private boolean loggedIn() {
        return SettingsUtils.isUserLoggedIn(activity);
    }

    @Test
    public void logInOnceWithTheSoftKeyboardsDoneOrTheEnterKey() throws Exception {
        register(activity, "signin@example.org", "secret");
        type(R.id.editTextEmail, "signin@example.org");
        // A wrong password is sent first, through the soft keyboard's Done action. The failure
        // dialog and the logged-out state are checked before the right password is tried.
        type(R.id.editTextPassword, "wrong");
        ((EditText) activity.getCurrentFragment().getView().findViewById(R.id.editTextPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> "Invalid email or password".equals(dialogMessage()));
        assertFalse(loggedIn());

        type(R.id.editTextPassword, "secret");
        EditText password = activity.getCurrentFragment().getView().findViewById(R.id.editTextPassword);
        // A key arrives as a down event then an up event, and both are sent so the field sees
        // Enter as a hardware keyboard delivers it.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(this::loggedIn);
        // One log in for the Done and one for the Enter key's press and release.
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
        assertEquals("You are now logged in.", dialogMessage());
        // Any non-empty token counts, since its value comes from the server.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_KEY_SIDDUR_TOKEN", "").length() > 0);
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
    }

    @Test
    public void logInWithFacebook() throws Exception {
        click(R.id.btn_loginWIthFacebook);
        waitFor(this::loggedIn);
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
    }

    @Test
    public void facebookLogInFailureReachesTheCallerWhenItsDialogIsDismissed() throws Exception {
        String[] result = {null};
        // The callback records which outcome reached the caller, and stays null until one does.
        activity.getModule().getFacebookModule().login(false, false, false, true, new ActivityModuleFacebook.FacebookLoginCallback() {
            @Override
            public void onLoginSucceeded(String accessToken) {
                result[0] = "succeeded";
            }

            @Override
            public void onLoginFailed() {
                result[0] = "failed";
            }
        });
        // Facebook answers that the log in failed, as the SDK does when the user gives it up.
        Field callbacks = Session.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        for (Session.StatusCallback callback : (List<Session.StatusCallback>) callbacks.get(null)) {
            callback.call(Session.getActiveSession(), SessionState.OPENING, null);
            callback.call(Session.getActiveSession(), SessionState.CLOSED_LOGIN_FAILED, null);
        }
        // The failure shows a dialog first. The caller's onLoginFailed is expected only after that
        // dialog is cancelled.
        assertEquals("Facebook Login Failed", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals("failed", result[0]);
    }

    @Test
    public void createAccountRegistersAndReturnsWithTheTargetsArguments() throws Exception {
        click(R.id.btn_createAccount);
        assertTrue(activity.getCurrentFragment() instanceof CreateAccountFragment);
        type(R.id.editTextEmail, "new@example.org");
        type(R.id.editTextPassword, "one");
        // The two passwords differ, so finishing must leave the screen in place without showing an
        // alert.
        type(R.id.editTextVerifyPassword, "two");
        click(R.id.btn_finish);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.getCurrentFragment() instanceof CreateAccountFragment);

        // With matching passwords the account is created and the user is logged in on the way back
        // to the home screen.
        type(R.id.editTextVerifyPassword, "one");
        click(R.id.btn_finish);
        waitFor(() -> activity.getCurrentFragment() instanceof MainFragment);
        assertTrue(loggedIn());
        // The home screen gets back the arguments it was shown with.
        assertTrue(activity.getCurrentFragment().getArguments().getBoolean("ARG_KEY_SHOW_MENU_BUTTON_OVERRIDE"));
    }

    @Test
    public void forgotPasswordNeedsTwoMatchingAddresses() throws Exception {
        register(activity, "forgot@example.org", "secret");
        click(R.id.btn_forgot);
        type(R.id.editTextEmail, "forgot@example.org");
        // The two addresses differ only in letter case, which still counts as a mismatch, so no
        // dialog appears.
        type(R.id.editTextConfirmEmail, "Forgot@example.org");
        click(R.id.btn_resetMyPassword);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        type(R.id.editTextConfirmEmail, "forgot@example.org");
        click(R.id.btn_resetMyPassword);
        // The success message repeats the address that was entered.
        waitFor(() -> "Instructions to reset your password were sent to forgot@example.org".equals(dialogMessage()));
    }

    @Test
    public void whyCreateAccountReturnsToSignIn() {
        ((SignInFragment) activity.getCurrentFragment()).navigateTo(WhyCreateAccountFragment.class, null);
        idle();
        // Continue returns to the sign-in screen that opened it.
        click(R.id.btnContinueToLogin);
        assertTrue(activity.getCurrentFragment() instanceof SignInFragment);
    }
}
