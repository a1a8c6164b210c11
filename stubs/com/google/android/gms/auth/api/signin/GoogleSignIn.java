// Stand-in for Google sign-in's GoogleSignIn: the account signed in on this device (e-mail address
// and granted scope URIs) is kept in the app's SharedPreferences file "signin_standin".
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
    private static final String PREFS = "signin_standin";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_SCOPES = "scopes";

    /**
     * getSignedInAccountFromIntent has no Context, so the application context of the latest call
     * that had one (a sign-in intent always comes from getClient) is where the account is stored.
     */
    private static volatile Context lastContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String email = prefs.getString(KEY_EMAIL, null);
        if (email == null) {
            return null;
        }
        Set<Scope> scopes = new HashSet<>();
        for (String uri : prefs.getStringSet(KEY_SCOPES, new HashSet<String>())) {
            scopes.add(new Scope(uri));
        }
        return new GoogleSignInAccount(email, scopes);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(remember(context), options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(SignInActivity.EXTRA_EMAIL);
        // A cancelled sign-in screen, which sends no e-mail extra, fails here with
        // SIGN_IN_REQUIRED, while the library reports a cancelled sign-in with
        // GoogleSignInStatusCodes.SIGN_IN_CANCELLED.
        if (email == null || email.trim().isEmpty()) {
            return Tasks.forException(new ApiException(
                    new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No account in the sign-in result")));
        }
        email = email.trim();
        ArrayList<String> uris = data.getStringArrayListExtra(SignInActivity.EXTRA_SCOPES);
        Set<String> uriSet = uris == null ? new HashSet<String>() : new HashSet<>(uris);
        Set<Scope> scopes = new HashSet<>();
        for (String uri : uriSet) {
            scopes.add(new Scope(uri));
        }
        Context context = lastContext;
        if (context != null) {
            // The account is saved only if an earlier call passed a Context; otherwise
            // getLastSignedInAccount still gives null afterwards, unlike the library, which keeps
            // a completed sign-in whatever calls came before.
            prefs(context).edit().putString(KEY_EMAIL, email).putStringSet(KEY_SCOPES, uriSet).commit();
        }
        return Tasks.forResult(new GoogleSignInAccount(email, scopes));
    }

    static void forget(Context context) {
        prefs(context).edit().clear().commit();
    }

    private static SharedPreferences prefs(Context context) {
        return remember(context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Context remember(Context context) {
        Context app = context.getApplicationContext();
        lastContext = app != null ? app : context;
        return lastContext;
    }
}
