package info.torsarex.torsarex;

import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

// =====================================================================================================
public class FingerprintActivity extends AppCompatActivity {

    private KeyStore keyStore;
    // Variable used for storing the key in the Android Keystore container
    private static final String KEY_NAME = "ctKey";
    private Cipher cipher;
    private FingerprintHandler helper;

    // =====================================================================================================
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_fingerprint);


        //Get an instance of KeyguardManager and FingerprintManager//
        KeyguardManager keyguardManager =
                (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        FingerprintManager fingerprintManager =
                (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

        // Without a sensor, an enrolled fingerprint and a secure lock screen no key can be made
        // and nothing can be read, so the error is shown instead.
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()
                || !fingerprintManager.hasEnrolledFingerprints()
                || keyguardManager == null || !keyguardManager.isKeyguardSecure()) {
            errorTouchID("Fingerprint not available.");
            return;
        }

        // Generate the key in the Android Keystore
        try {
            // A new key is generated on every launch under the same alias, replacing any earlier
            // one.
            generateKey();
        } catch (FingerprintException e) {
            e.printStackTrace();
            errorTouchID("Fingerprint not available.");
            return;
        }


        // Initialize an empty cipher.
        try {
            // When this returns false, no authentication starts and the screen waits with no
            // prompt.
            if ( initCipher() ) {

                // If the cipher is initialized successfully, then create a CryptoObject instance.
                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);

                // === START AUTHENT PROCESS - CT START 1 ================================================
                helper = new FingerprintHandler(this, this);
                helper.startAuth(fingerprintManager, cryptoObject);
            }
        } catch (CertificateException e) {
            e.printStackTrace();
        }
    }



    // The sensor stops listening when the screen is gone.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (helper != null) {
            helper.stopAuth();
        }
    }

    /**
     * Wraps keystore setup failures so that onCreate handles one exception type.
     */
    private class FingerprintException extends Exception {
        FingerprintException(Exception e) {
            super(e);
        }
    }



    // =====================================================================================================
    //Create the key that will be used to access fingerprint enrolled in the Android device.

    // Check fingerprint: Android M
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void generateKey() throws FingerprintException {
        try {
            // Obtain a reference to the Keystore using the standard Android keystore container identifier.
            keyStore = KeyStore.getInstance("AndroidKeyStore");

            //Generate the key//
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            //Initialize an empty KeyStore//
            keyStore.load(null);

            //Initialize the KeyGenerator//
            keyGenerator.init(new

                    //Specify the operation(s) this key can be used for//
                    KeyGenParameterSpec.Builder(KEY_NAME,
                    // PURPOSE = possible operation to be used with the keys
                    KeyProperties.PURPOSE_ENCRYPT |
                    KeyProperties.PURPOSE_DECRYPT)

                    //Configure this key so that the user has to confirm their identity with a fingerprint each time they want to use it//
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());

            //Generate the key//
            keyGenerator.generateKey();

        } catch (KeyStoreException
                | NoSuchAlgorithmException
                | NoSuchProviderException
                | InvalidAlgorithmParameterException
                | IOException e) {
            e.printStackTrace();
            // CertificateException from load is only logged, but the errors listed here abort key
            // creation.
            throw new FingerprintException(e);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
    }

    // =====================================================================================================
    // Initialize the cipher with the key from the Keystore

    // CHECK FINGERPRINT: Android M
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean initCipher() throws CertificateException {
        try {
            //Obtain a cipher instance and configure it with the properties required for fingerprint authentication//
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            // load(null) on AndroidKeyStore opens the system store. It does not clear it.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME,
                    null);

            //Initialize the cipher//
            cipher.init(Cipher.ENCRYPT_MODE, key);

            //Return true if the cipher has been initialized successfully//
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {

            //Return false if cipher initialization failed//
            return false;
        } catch (KeyStoreException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    // =====================================================================================================
    // ===== TOUCH ID SUCCS ================================================================================
    // =====================================================================================================
    public void enterCTfromTouchID () {

        // SET SUCCESS STATUS: 1st TIME ENTER
        ((GV) this.getApplication()).setGoodTouchID(true);

        final TextView errorTIDLbl = (TextView)findViewById(R.id.errorTIDLbl);
        ImageView fingerprintView = (ImageView) findViewById(R.id.fingerprintImg);

        errorTIDLbl.setText("");
        fingerprintView.setColorFilter(ContextCompat.getColor(this, R.color.ctWhite));

        Intent myIntent = new Intent(FingerprintActivity.this, SlidesActivity.class);
        FingerprintActivity.this.startActivity(myIntent);
    }



    // ====================================================================================
    // === errorTouchID ========================================
    public void errorTouchID (String errMessage) {

        // SET SUCCESS STATUS: TO BE ALWAYS FALSE, NOT TOUCHID HAPPY
        ((GV) this.getApplication()).setGoodTouchID(false);

        final TextView errorTIDLbl = (TextView)findViewById(R.id.errorTIDLbl);
        ImageView fingerprintView = (ImageView) findViewById(R.id.fingerprintImg);

        errorTIDLbl.setText(errMessage);
        fingerprintView.setColorFilter(ContextCompat.getColor(this, R.color.ctRedvalue));
    }

    // =====================================================================================================
}
