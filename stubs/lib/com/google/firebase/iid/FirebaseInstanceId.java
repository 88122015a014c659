// Stand-in for Firebase Instance ID (not the real library): the token is the one the host set, null
// when none.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static String token;

    public static FirebaseInstanceId getInstance() { return INSTANCE; }
    public String getToken() { return token; }

    /**
     * Firebase has no such setter. Here the host sets the token, and nothing calls onTokenRefresh
     * for it.
     */
    public static void setToken(String newToken) { token = newToken; }
}
