/*
 * Runs a Facebook SDK login for the hosting activity and reports either the access token or the
 * failure to a one-shot callback. It forwards the activity lifecycle to a UiLifecycleHelper, whose
 * status callback and onResume both feed onSessionStateChange. login records the wanted
 * permissions and opens a fresh session for read. An OPENED state starts a permission refresh.
 * OPENED_TOKEN_UPDATED then asks for missing read permissions, then missing publish permissions,
 * and finally hands over the token. Instance flags keep each permission request and the failure
 * report to one per attempt.
 */
package com.zenrirex.modules;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.zenrirex.app.ActivityContext;
import com.zenrirex.app.modular.ActivityModule;
import com.zenrirex.app.modular.ModularActivity;
import com.zenrirex.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ActivityModuleFacebook
    extends ActivityModule
{
    private String appId;
    private UiLifecycleHelper uiHelper;

    private boolean permissionsRefreshing;
    private boolean loginInProgress;
    private ArrayList<String> publishPermissions;
    private boolean publishRequested;
    private ArrayList<String> readPermissions;
    private boolean readRequested;
    private FacebookLoginCallback callback;
    private boolean showErrorDialog;
    private boolean loginFailed;

    /**
     * Every session change reaches onSessionStateChange through this callback, and the helper
     * receives the saved state straight away.
     */
    public ActivityModuleFacebook(ActivityContext context, Bundle savedInstanceState, String appId)
    {
        super(context);

        this.appId = appId;
        this.uiHelper = new UiLifecycleHelper(context, new Session.StatusCallback()
        {
            @Override
            public void call(Session session, SessionState state, Exception exception)
            {
                onSessionStateChange(session, state, exception);
            }
        });
        this.uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Replays the state of an already opened or closed session, so onSessionStateChange also
        // sees sessions that changed before this module resumed.
        Session session = Session.getActiveSession();
        if (session != null && (session.isOpened() || session.isClosed()))
        {
            onSessionStateChange(session, session.getState(), null);
        }
        if (this.uiHelper != null)
        {
            this.uiHelper.onResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The result goes both to the helper and directly to the active session, but only while an
        // activity is attached.
        ModularActivity context = getActivity();
        if (context != null)
        {
            if (this.uiHelper != null)
            {
                this.uiHelper.onActivityResult(requestCode, resultCode, data);
            }

            Session session = Session.getActiveSession();
            if (session != null)
            {
                session.onActivityResult(context, requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (this.uiHelper != null)
        {
            this.uiHelper.onPause();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (this.uiHelper != null)
        {
            this.uiHelper.onDestroy();
        }
    }

    @Override
    public void saveState(Bundle savedInstanceState)
    {
        super.saveState(savedInstanceState);

        if (this.uiHelper != null)
        {
            this.uiHelper.onSaveInstanceState(savedInstanceState);
        }
    }

    public interface FacebookLoginCallback
    {
        void onLoginSucceeded(String accessToken);
        void onLoginFailed();
    }

    /**
     * Each call replaces the callback and both permission lists. public_profile is always
     * requested, email and user_friends only on request, and publish_actions goes only to the
     * publish list. For example, login(true, false, false, ...) asks for public_profile and email
     * with an empty publish list, so the publish step is skipped.
     */
    public void login(boolean requestEmail, boolean requestFriends, boolean requestPublish,
        boolean showErrorDialog, FacebookLoginCallback callback)
    {
        this.callback = callback;
        this.showErrorDialog = showErrorDialog;

        this.publishPermissions = new ArrayList<String>();
        if (requestPublish)
        {
            this.publishPermissions.add("publish_actions");
        }

        this.readPermissions = new ArrayList<String>();
        this.readPermissions.add("public_profile");
        if (requestEmail)
        {
            this.readPermissions.add("email");
        }
        if (requestFriends)
        {
            this.readPermissions.add("user_friends");
        }

        openSession();
    }

    /**
     * Resets the four per-attempt flags, then builds a new session for appId, makes it the active
     * session and opens it for read with the read list; it does nothing without an activity.
     */
    private void openSession()
    {
        ModularActivity activity = getActivity();
        if (activity != null)
        {
            this.publishRequested = false;
            this.readRequested = false;
            this.loginInProgress = false;
            this.loginFailed = false;

            Session.OpenRequest request = new Session.OpenRequest(activity);
            Session session = new Session.Builder(activity).setApplicationId(this.appId).build();
            Session.setActiveSession(session);

            request.setPermissions(this.readPermissions);
            session.openForRead(request);
        }
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception)
    {
        ModularActivity context = getActivity();
        if (context != null)
        {
            Logger.debug("RBActivityHelperFacebook", "onSessionStateChange: session: " + session);
            Logger.debug("RBActivityHelperFacebook", "onSessionStateChange: state: " + state);
            Logger.debug("RBActivityHelperFacebook", "onSessionStateChange: exception: " + exception);

            // With no callback the change is only logged, so state changes after success or a
            // reported failure have no effect.
            if (this.callback != null && session != null)
            {
                // permissionsRefreshing stops a second OPENED from starting another refresh while
                // one is in progress.
                if (!this.permissionsRefreshing && state == SessionState.OPENED)
                {
                    this.permissionsRefreshing = true;
                    session.refreshPermissions();
                }
                else if (this.permissionsRefreshing && state == SessionState.CLOSED)
                {
                    // The session closed while permissions were refreshing: reset it and log in again
                    this.permissionsRefreshing = false;
                    closeSession();
                    openSession();
                }
                else if (state == SessionState.OPENED_TOKEN_UPDATED)
                {
                    this.permissionsRefreshing = false;

                    // Check if any read permissions needs to be requested
                    if (!this.readRequested && hasMissingPermissions(
                        this.readPermissions, session.getPermissions()))
                    {
                        // Each request flag is set before asking, so the next token update moves
                        // on instead of asking again. For example, if email is declined, the read
                        // step is skipped, the empty publish step is skipped, and the token is
                        // still reported.
                        this.readRequested = true;
                        session.requestNewReadPermissions(new Session.NewPermissionsRequest(
                            context, this.readPermissions));
                    }
                    // Check if any publish permissions needs to be requested
                    else if (!this.publishRequested && hasMissingPermissions(
                        this.publishPermissions, session.getPermissions()))
                    {
                        this.publishRequested = true;
                        session.requestNewPublishPermissions(new Session.NewPermissionsRequest(
                            context, this.publishPermissions));
                    }
                    else
                    {
                        // All permissions satisfied
                        String token = session.getAccessToken();
                        if (token != null)
                        {
                            notifySuccess(token);
                        }
                        else
                        {
                            Logger.error("Facebook Login unexpected fail");
                            showLoginError();
                        }
                    }
                }
                else if (state == SessionState.CLOSED_LOGIN_FAILED)
                {
                    this.permissionsRefreshing = false;
                    if (this.loginInProgress && !this.loginFailed)
                    {
                        // Only report the failure once for a login attempt that was started
                        showLoginError();
                    }
                }
                else if (state == SessionState.OPENING)
                {
                    // OPENING marks that an attempt actually began, which is required before
                    // CLOSED_LOGIN_FAILED is reported.
                    this.permissionsRefreshing = false;
                    this.loginInProgress = true;
                }
                else
                {
                    this.permissionsRefreshing = false;
                }
            }
        }
    }

    /**
     * Returns true as soon as one requested permission is absent from the granted list; an empty
     * request list returns false.
     */
    private boolean hasMissingPermissions(ArrayList<String> requestedPermissions,
        List<String> actualPermissions)
    {
        boolean result = false;

        for (String permission : requestedPermissions)
        {
            if (!actualPermissions.contains(permission))
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * The callback is cleared after the call, so success is reported once and later state changes
     * do nothing.
     */
    private void notifySuccess(String token)
    {
        if (this.callback != null)
        {
            this.callback.onLoginSucceeded(token);
            this.callback = null;
        }
    }

    /**
     * loginFailed is set first so later CLOSED_LOGIN_FAILED states are not reported again. Without
     * the dialog option or an activity, the callback fails at once. Otherwise the dialog waits for
     * the user: Retry keeps the callback and opens a new session with the same permissions and
     * cleared flags, while Cancel reports the failure.
     */
    private void showLoginError()
    {
        this.loginFailed = true;
        ModularActivity context = getActivity();
        if (!this.showErrorDialog || context == null)
        {
            if (this.callback != null)
            {
                this.callback.onLoginFailed();
                this.callback = null;
            }
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Error");
            builder.setMessage("Facebook Login Failed");
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            openSession();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            if (callback != null)
                            {
                                callback.onLoginFailed();
                                callback = null;
                            }
                            break;
                    }
                }
            };
            builder.setPositiveButton("Retry", clickListener);
            builder.setNegativeButton(android.R.string.cancel, clickListener);
            // Back or a tap outside the dialog reports the failure as Cancel does.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    clickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
            builder.create().show();
        }
    }

    /**
     * Closes and clears the token of an active session that is not already closed; otherwise it
     * installs a fresh, unopened session as the active one. It runs before openSession when a
     * session closes during a permission refresh.
     */
    private void closeSession()
    {
        ModularActivity activity = getActivity();
        Session session = Session.getActiveSession();
        if (session != null && !session.getState().isClosed())
        {
            session.closeAndClearTokenInformation();
        }
        else if (activity != null)
        {
            Session.setActiveSession(new Session.Builder(activity).setApplicationId(appId).build());
        }
    }
}
