/*
 * Stand-in for GoogleIdTokenCredential of Google's googleid library (a sign-in service library
 * that no registry serves, so it is not rebuilt): reads the account id, ID token, email and display
 * name out of the data Bundle of a credential of the Google ID token type.
 */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public final class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";

    static final String KEY_ID = "id";
    static final String KEY_ID_TOKEN = "id_token";
    static final String KEY_EMAIL = "email";
    static final String KEY_DISPLAY_NAME = "display_name";

    private final String id;
    private final String idToken;
    private final String email;
    private final String displayName;

    private GoogleIdTokenCredential(String id, String idToken, String email, String displayName) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
    }

    /** Missing id or token read as "", email and display name as null. */
    public static GoogleIdTokenCredential createFrom(Bundle data) {
        return new GoogleIdTokenCredential(data.getString(KEY_ID, ""), data.getString(KEY_ID_TOKEN, ""),
                data.getString(KEY_EMAIL), data.getString(KEY_DISPLAY_NAME));
    }

    public String getId() { return id; }
    public String getIdToken() { return idToken; }
    public String getEmail() { return email; }
    public String getDisplayName() { return displayName; }
}
