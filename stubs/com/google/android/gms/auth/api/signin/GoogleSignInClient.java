// Stand-in for Google sign-in's GoogleSignInClient: its sign-in intent opens the stand-in
// SignInActivity with the requested scopes; signOut forgets the account kept by GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        ArrayList<String> scopeUris = new ArrayList<>();
        for (Scope scope : options.getScopes()) {
            scopeUris.add(scope.getScopeUri());
        }
        return new Intent(context, SignInActivity.class)
                .putStringArrayListExtra(SignInActivity.EXTRA_SCOPES, scopeUris);
    }

    public Task<Void> signOut() {
        GoogleSignIn.forget(context);
        return Tasks.forResult(null);
    }
}
