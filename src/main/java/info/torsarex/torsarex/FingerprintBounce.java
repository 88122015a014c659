/*
 * Routes the app, each time it resumes, either to the fingerprint screen or straight to the
 * slides. onResume calls checkIfTouchIDisON, which first asks IsTouchIDavailable whether the
 * device can check fingerprints at all, and only then reads the touchIDisON preference and the
 * application's getGoodTouchID value. When the preference is on and that value is false, it opens
 * FingerprintActivity and stops; otherwise it calls setLetMeIn(false) and opens SlidesActivity.
 * Because the check runs in onResume, it repeats every time this screen comes back to the front.
 */
package info.torsarex.torsarex;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class FingerprintBounce extends AppCompatActivity {


    // =====================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView(R.layout.activity_login_bounce);


    }


    // ======================================================================================================
    @Override
    public void onResume(){
        super.onResume();

        checkIfTouchIDisON();
    }


    // ======================================================================================================
    // === CHECK IF FINGERPRINT IS REQUIRED =================================================================
    private void checkIfTouchIDisON() {

        // === FINGERPRINT REDIR - CT START ================================================
        if ( IsTouchIDavailable() ) {

            SharedPreferences prefs = getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
            // The preference defaults to off, so with no stored choice the fingerprint step is
            // skipped.
            Boolean touchIDisON = prefs.getBoolean("touchIDisON", false);
            Boolean goodTouchID = ((GV) this.getApplication()).getGoodTouchID();

            // Only a device with fingerprint on and no successful check yet is sent to the
            // fingerprint screen; returning stops the slides from being opened as well.
            if (touchIDisON && !goodTouchID) {

                Log.d("BOUNCE:", "ASK FOR FINGERPRINT");
                Intent myIntent = new Intent(getApplicationContext(), FingerprintActivity.class);
                startActivity(myIntent);
                return;
            }
        }

        // ==== CT START ======================================================================
        // SET STATIC FLAG HERE:
        ((GV) this.getApplication()).setLetMeIn(false);

        Intent myIntent = new Intent(getApplicationContext(), SlidesActivity.class);
        startActivity(myIntent);

        return;
    }




   boolean IsTouchIDavailable() {

       Boolean res = false;
       // Below Android N the result stays false, so those devices always go to the slides.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

           //Get an instance of KeyguardManager and FingerprintManager
           KeyguardManager keyguardManager =
                   (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
           FingerprintManager fingerprintManager =
                   (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

           Boolean step1 = true;
           // Each check runs only if the one before it passed; a null service, no sensor, a
           // missing USE_FINGERPRINT permission, no enrolled fingerprint or an insecure lock
           // screen leaves res false.
           if (fingerprintManager != null) {
               step1 = fingerprintManager.isHardwareDetected();
               if (step1) {
                   Boolean step2 = true;
                   if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                       step2 = fingerprintManager.hasEnrolledFingerprints();
                       if (step2) {
                           Boolean step3 = true;
                           if (keyguardManager != null) {
                               step3 = keyguardManager.isKeyguardSecure();
                               if (step3) {
                                   res = true;
                               } else {
                                   res = false;
                               }
                           }
                       }
                   }
               }
           }
       }

        return res;
    }




    // ======================================================================================================
}
