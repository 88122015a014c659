package info.torsarex.torsarex;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class CTFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "CTFirebaseIIDService";

    /**
     * Called when the InstanceID token is updated, including when it is initially generated.
     */

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Stores the new token in the alert preferences and keeps the previous one as "cttkold".
     *
     * @param token The new token.
     */

    private void sendRegistrationToServer(String token) {
        // "cttk" holds the current token and "cttkold" the one it replaced.
        SharedPreferences ctalertPrefs = getSharedPreferences("CTALERTS", Context.MODE_PRIVATE);
        String old_token = ctalertPrefs.getString("cttk", "");
        // Storage only happens when the token has changed and is not null or empty; a missing old
        // value reads as "".
        if (!old_token.equals(token)) {
            if (token != null) {
                if (!"".equals(token)) {
                    SharedPreferences.Editor ctalertEditor = ctalertPrefs.edit();
                    String oldToken;
                    // On the first registration there is no previous token, so "cttkold" is set to
                    // the new token itself.
                    if ("".equals(old_token)) {
                        oldToken = token;
                    } else {
                        oldToken = old_token;
                    }
                    ctalertEditor.putString("cttk", token);
                    ctalertEditor.putString("cttkold", oldToken);
                    // apply() writes in the background; the values can be read right away from the
                    // same preferences.
                    ctalertEditor.apply();
                }
            }
        }
    }
}
