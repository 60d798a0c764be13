/*
 * Stand-in for Google Sign-In's GoogleSignIn (sign-in is not rebuilt here): keeps the account
 * signed in to this application in memory. Signed out until a sign-in screen's result (an intent
 * carrying "googleSignInAccount") signs one in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

public final class GoogleSignIn {
    static final String EXTRA_ACCOUNT = "googleSignInAccount";
    static final String EXTRA_SCOPES = "scopes";
    private static final int SIGN_IN_CANCELLED = 12501;

    /**
     * This is held only in memory, so the account is lost when the process ends, whereas the real
     * library keeps the last signed-in account across restarts.
     */
    private static final Map<Context, GoogleSignInAccount> signedIn = new WeakHashMap<>();
    /** The application whose sign-in screen was opened last; its result signs in there. */
    static Context screenApp;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext(), options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn.get(context.getApplicationContext());
    }

    static synchronized void setSignedIn(Context app, GoogleSignInAccount account) {
        if (account == null) signedIn.remove(app);
        else signedIn.put(app, account);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.scopes.containsAll(Arrays.asList(scopes));
    }

    /** The sign-in screen's result: an account when the user picked one, else cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (email == null || screenApp == null)
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        ArrayList<Scope> scopes = new ArrayList<>();
        ArrayList<String> names = data.getStringArrayListExtra(EXTRA_SCOPES);
        if (names != null)
            for (String name : names) scopes.add(new Scope(name));
        GoogleSignInAccount account = new GoogleSignInAccount(email, scopes);
        setSignedIn(screenApp, account);
        return Tasks.forResult(account);
    }
}
