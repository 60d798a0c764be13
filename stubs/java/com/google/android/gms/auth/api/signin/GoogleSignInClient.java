/*
 * Stand-in for Google Sign-In's GoogleSignInClient (sign-in is not rebuilt here): the sign-in
 * screen's intent, silent sign-in of the account already signed in, and sign-out. Results come
 * later on the main looper.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;

public class GoogleSignInClient {
    private static final int SIGN_IN_REQUIRED = 4;

    private final Context app;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context app, GoogleSignInOptions options) {
        this.app = app;
        this.options = options;
    }

    /**
     * The real intent opens the library's sign-in activity, while this one carries only an action
     * and the requested scopes.
     */
    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : options.getScopeArray()) scopes.add(scope.getScopeUri());
        GoogleSignIn.screenApp = app;
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES, scopes);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        final TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(app);
                if (GoogleSignIn.hasPermissions(account, options.getScopeArray()))
                    source.setResult(account);
                else
                    source.setException(new ApiException(new Status(SIGN_IN_REQUIRED)));
            }
        });
        return source.getTask();
    }

    public Task<Void> signOut() {
        GoogleSignIn.setSignedIn(app, null);
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                source.setResult(null);
            }
        });
        return source.getTask();
    }
}
