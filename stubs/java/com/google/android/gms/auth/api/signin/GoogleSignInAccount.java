/*
 * Stand-in for Google Sign-In's GoogleSignInAccount (sign-in is not rebuilt here): an e-mail
 * and the scopes granted at sign-in.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleSignInAccount {
    final String email;
    final Set<Scope> scopes;

    GoogleSignInAccount(String email, List<Scope> scopes) {
        this.email = email;
        this.scopes = new HashSet<>(scopes);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GoogleSignInAccount && email.equals(((GoogleSignInAccount) other).email);
    }

    @Override
    public int hashCode() {
        return email.hashCode();
    }
}
