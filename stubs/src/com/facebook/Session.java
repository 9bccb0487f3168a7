/*
 * Imitates the SDK 3.x Session wholly in memory; nothing is cached on the device or sent to
 * Facebook.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Facebook Android SDK 3.x Session, whose log in can't reach Facebook here. A
 * session opens at once as the device's Facebook user: its access token is made from the app id
 * ("standin-fb-" + app id), and every permission asked for is granted. State changes reach the
 * UiLifecycleHelper callbacks on the main thread, as the SDK delivers them.
 */
public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    static final List<StatusCallback> callbacks = new CopyOnWriteArrayList<>();
    private static Session activeSession;

    private final String applicationId;
    private final List<String> permissions = new ArrayList<>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    private Session(String applicationId) {
        this.applicationId = applicationId;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return new ArrayList<>(permissions);
    }

    /**
     * Always false here, since this stub never starts a login activity whose result it would
     * handle.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void openForRead(OpenRequest request) {
        permissions.addAll(request.permissions);
        setState(SessionState.OPENING);
        accessToken = "standin-fb-" + applicationId;
        setState(SessionState.OPENED);
    }

    /**
     * Only reports a token update; the SDK asks Facebook again for the granted permissions.
     */
    public void refreshPermissions() {
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        permissions.addAll(request.permissions);
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    /**
     * Publish permissions take the read path, so no separate publish authorization happens, unlike
     * the SDK.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        requestNewReadPermissions(request);
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        permissions.clear();
        setState(SessionState.CLOSED);
    }

    private void setState(final SessionState newState) {
        state = newState;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : callbacks) {
                    callback.call(Session.this, newState, null);
                }
            }
        });
    }

    public static class OpenRequest {
        private List<String> permissions = new ArrayList<>();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    public static class Builder {
        private String applicationId;

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(applicationId);
        }
    }
}
