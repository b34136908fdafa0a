/*
 * Stand-in for the Facebook SDK 3.x Session, which no reachable registry serves (a sign-in
 * service, not rebuilt). It lets the app's code run: the token is kept in the app's
 * SharedPreferences, and opening a session with no token makes a new one in place of the login
 * dialog.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class Session {
    private static final String PREFERENCES = "com.facebook.Session";
    private static final String TOKEN = "token";

    private static Session activeSession;

    private final SharedPreferences settings;
    private SessionState state;
    private String token;

    public interface StatusCallback {
        public void call(Session session, SessionState state, Exception exception);
    }

    private Session(Context context, String token) {
        settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.token = token != null ? token : settings.getString(TOKEN, null);
        state = this.token != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** The session saved in the bundle, or null when it holds no token. */
    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
        String token = bundle.getString(TOKEN);
        return token == null ? null : new Session(context, token);
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity, null);
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public void openForRead(OpenRequest request) {
        if (token == null) {
            token = UUID.randomUUID().toString();
            settings.edit().putString(TOKEN, token).commit();
        }
        state = SessionState.OPENED;
        if (request.callback != null) {
            request.callback.call(this, state, null);
        }
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return token;
    }

    public void closeAndClearTokenInformation() {
        token = null;
        settings.edit().remove(TOKEN).commit();
        state = SessionState.CLOSED;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session(context, null);
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
