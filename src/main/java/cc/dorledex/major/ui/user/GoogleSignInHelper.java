/*
 * Wraps Google Sign-In for one host activity. The constructor only builds sign-in options; signIn
 * and signOut each build the single GoogleApiClient the first time either runs, and that client is
 * auto-managed by the activity. signIn launches the sign-in screen with RC_SIGN_IN, and the host
 * must pass the matching onActivityResult data to handleSignInResult, which only logs the account.
 * signOut needs a connected client, so it waits for a one-shot connection callback and then
 * retries itself. connect and disconnect do nothing until the client exists.
 */
package cc.dorledex.major.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.common.util.Logger;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class GoogleSignInHelper {

    private static final String TAG = GoogleSignInHelper.class.getSimpleName();
    /**
     * The host compares the requestCode in onActivityResult with this value to decide whether to
     * call handleSignInResult.
     */
    public static final int RC_SIGN_IN = 101;

    /**
     * Serves as both the client's context and the lifecycle owner for auto-management.
     */
    private BaseActivity activity;
    private GoogleSignInOptions signInOptions;
    /**
     * Null until the first signIn or signOut call; both build it the same way, so whichever runs
     * first creates the only instance.
     */
    private GoogleApiClient apiClient;

    public GoogleSignInHelper(Activity activity) {
        // Throws ClassCastException if the activity passed in is not a BaseActivity.
        this.activity = (BaseActivity) activity;
        // DEFAULT_SIGN_IN plus requestEmail and requestId, so getEmail and getId are filled on the
        // returned account.
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .build();
    }

    public void signIn() {
        Logger.logError(TAG, "request Login");
        // The client is built once and then reused, so only one auto-managed client is ever
        // registered on the activity.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(activity)
                    .addConnectionCallbacks(new GoogleConnectionCallbacks())
                    .addOnConnectionFailedListener(new GoogleConnectionFailedListener())
                    .enableAutoManage(activity, new GoogleConnectionFailedListener())
                    .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                    .build();
        }


        // The intent is created from the client even if it is not connected yet; the result comes
        // back through the host's onActivityResult under RC_SIGN_IN.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Only logs. A null result or an unsuccessful one, such as the user cancelling, falls through
     * with no callback and no message.
     */
    public void handleSignInResult(Intent data) {
        Logger.logError(TAG, "handleSignInResult执行了");
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result != null && result.isSuccess()) {
            Logger.logError(TAG, "handleSignInResult-->success");
            GoogleSignInAccount account = result.getSignInAccount();
            if (account != null) {
                Logger.logError(TAG, "用户名:" + account.getDisplayName() +
                        ",用户email:" + account.getEmail() +
                        ",用户头像:" + account.getPhotoUrl() +
                        ",用户Id:" + account.getId());
            }
        }
    }

    /**
     * Does nothing until signIn or signOut has built the client.
     */
    public void connect() {
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    public void disconnect() {
        // Only a connected client is disconnected; the auto-managed client is also disconnected by
        // the activity lifecycle.
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    /**
     * Signing out needs a connected client, so the not-connected branch defers the work until the
     * connection is made.
     */
    public void signOut() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(activity)
                    .addConnectionCallbacks(new GoogleConnectionCallbacks())
                    .addOnConnectionFailedListener(new GoogleConnectionFailedListener())
                    .enableAutoManage(activity, new GoogleConnectionFailedListener())
                    .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                    .build();
        }

        // The outcome goes to handleSignOutStatus, which is empty, so success and failure are
        // treated the same.
        if (apiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(
                    new ResultCallback() {

                        @Override
                        public void onResult(Result status) {
                            // The callback is a raw ResultCallback, so the Result is cast to
                            // Status here.
                            handleSignOutStatus((Status) status);
                        }

                        public void handleSignOutStatus(Status status) {

                        }
                    });
        } else {
            // 刚建的客户端要等 activity 启动时自动连上，连上后再登出
            apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(@Nullable Bundle bundle) {
                    // Unregistering first keeps a later reconnect from running signOut again. It
                    // also means this retry happens only once.
                    apiClient.unregisterConnectionCallbacks(this);
                    // The client is connected now, so this call takes the immediate sign-out
                    // branch above.
                    signOut();
                }

                @Override
                public void onConnectionSuspended(int i) {
                }
            });
        }
    }

    /**
     * Only logs the failure. The builder uses one instance as the failure listener and another as
     * the auto-manage listener.
     */
    private static class GoogleConnectionFailedListener
            implements GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            Logger.logError(TAG, "google登录-->onConnectionFailed,connectionResult==" + connectionResult);
        }
    }

    /**
     * Only logs connection events; nothing here starts a sign-in or a sign-out.
     */
    private static class GoogleConnectionCallbacks
            implements GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(@Nullable Bundle bundle) {
            Logger.logError(TAG, "google登录-->onConnected,bundle==" + bundle);
        }

        @Override
        public void onConnectionSuspended(int i) {
            Logger.logError(TAG, "google登录-->onConnectionSuspended,i==" + i);
        }
    }

}
