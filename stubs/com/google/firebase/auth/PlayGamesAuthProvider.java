// Stands in for Firebase Auth's PlayGamesAuthProvider (not served): a credential from a Play Games server auth code.
package com.google.firebase.auth;

public final class PlayGamesAuthProvider {
    public static final String PROVIDER_ID = "playgames.google.com";

    private PlayGamesAuthProvider() {
    }

    public static AuthCredential getCredential(String serverAuthCode) {
        return new PlayGamesAuthCredential(serverAuthCode);
    }

    static final class PlayGamesAuthCredential extends AuthCredential {
        final String serverAuthCode;

        PlayGamesAuthCredential(String serverAuthCode) {
            this.serverAuthCode = serverAuthCode;
        }

        @Override
        public String getProvider() {
            return PROVIDER_ID;
        }
    }
}
