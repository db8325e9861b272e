/*
 * Stand-in for GetGoogleIdOption of Google's googleid library (a sign-in service library that no
 * registry serves, so it is not rebuilt): a Credential Manager option asking for a Google ID token
 * credential, with the server client id in its request data.
 */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.GetCustomCredentialOption;

public final class GetGoogleIdOption extends GetCustomCredentialOption {
    static final String KEY_SERVER_CLIENT_ID = "server_client_id";

    private GetGoogleIdOption(Bundle requestData) {
        super(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, requestData, new Bundle(requestData), false);
    }

    public static final class Builder {
        private String serverClientId = "";

        public Builder setServerClientId(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GetGoogleIdOption build() {
            Bundle requestData = new Bundle();
            requestData.putString(KEY_SERVER_CLIENT_ID, serverClientId);
            return new GetGoogleIdOption(requestData);
        }
    }
}
