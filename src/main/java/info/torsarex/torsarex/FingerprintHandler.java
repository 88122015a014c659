package info.torsarex.torsarex;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.app.ActivityCompat;

/*
A class that will extend the FingerprintManager.AuthenticationCallback class and will override the key callback methods.
This class will then be used in the Activity class to start the authentication process.
*/
@TargetApi(Build.VERSION_CODES.M)
// =====================================================================================================
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private Context context;
    private FingerprintActivity activity;
    private CancellationSignal cancellationSignal;

    // =====================================================================================================
    // --- CONSTRUCTOR ---
    FingerprintHandler(Context mContext, FingerprintActivity fingerprintActivity) {
        context = mContext;
        activity = fingerprintActivity;
    }

    // =====================================================================================================
    void startAuth(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        // A new signal is created on each call and kept, so stopAuth can cancel this
        // authentication.
        cancellationSignal = new CancellationSignal();
        // Returns with no callback when permission is missing, so the activity shows neither error
        // nor success.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Flags must be 0. A null handler means callbacks arrive on the main looper.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    void stopAuth() {
        cancellationSignal.cancel();
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {


        // The CharSequence is cast to String, which assumes the framework passes a String.
        activity.errorTouchID ((String) errString);
    }


    @Override
    public void onAuthenticationFailed() {


        // A failed read leaves the sensor listening, so the user can try again without restarting.
        activity.errorTouchID("Not recognized,\ntry again.");
    }


    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {


        activity.errorTouchID ((String) helpString);
    }


    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {


        activity.enterCTfromTouchID();
    }
}
