/*
 * Runs the main tabbed screen. Before setting its layout, onCreate records any new messaging token
 * in "CTALERTS", applies the dark theme and FLAG_SECURE from "CT" flags, then builds pages that
 * depend on whether "CTX" holds a session. It also keeps a run counter and crash flag for the
 * rating prompt and installs a process-wide handler that records crashes. Fingerprint gating
 * combines IsTouchIDavailable, the "touchIDisON" flag and GV's goodTouchID. onCreate and onRestart
 * open FingerprintBounce while goodTouchID is false, and onStop and onDestroy clear it, so
 * returning to the screen asks again. Every onResume starts a background alert sync.
 */
package info.torsarex.torsarex;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.firebase.iid.FirebaseInstanceId;

public class SlidesActivity extends AppCompatActivity {

    private static final String TAG = "SlidesActivity";

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * The measured screen width in pixels, also stored on GV for other screens to read.
     */
    private Integer displayWidth;
    /**
     * Set in onCreate and used by TaskSyncAlerts, so a sync can only start after onCreate has run.
     */
    private Activity context;
    /** The default handler before this screen first set its own (read once, when the class loads). */
    private static final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        final SharedPreferences preferencesA = getSharedPreferences("CTALERTS", Context.MODE_PRIVATE);
        final SharedPreferences preferencesCT = getSharedPreferences("CT", Context.MODE_PRIVATE);
        final SharedPreferences preferences = getSharedPreferences("CTX", Context.MODE_PRIVATE);

        // getToken can return null before a token exists; the check below skips saving in that
        // case.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        String savedToken = preferencesA.getString("cttk", "");

        // Example: saved "" and new "abc" store cttk="abc" and cttkold="abc". A later new "def"
        // stores cttk="def" and cttkold="abc", keeping the token it replaces.
        if (!savedToken.equals(refreshedToken) && refreshedToken != null && !"".equals(refreshedToken)) {
            SharedPreferences.Editor myEdit = preferencesA.edit();
            if ("".equals(savedToken)) {
                savedToken = refreshedToken;
            }
            myEdit.putString("cttk", refreshedToken);
            myEdit.putString("cttkold", savedToken);
            myEdit.apply();
        }

        Boolean boo_night_mode = preferencesCT.getBoolean("night_mode", false);
        if (boo_night_mode) {
            // The theme must be set before super.onCreate and setContentView, or the first layout
            // would inflate with the default theme.
            setTheme(R.style.DarkTheme);
        }

        super.onCreate(savedInstanceState);

        Boolean boo_touchIDis_ON = preferencesCT.getBoolean("touchIDisON", false);
        if (IsTouchIDavailable()&&boo_touchIDis_ON) {
            Log.d("CICLO:", "FLAG_SECURE1");
            // FLAG_SECURE keeps the window out of screenshots and shows a blank recents thumbnail
            // while fingerprint lock is on.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_slides);
        context = this;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        displayWidth = size.x;
        ((GV) getApplication()).setDisplayWidth(displayWidth);

        mViewPager = findViewById(R.id.container);
        setupViewPager(mViewPager);

        String session = preferences.getString("session", null);

        // The tab indicator is attached only when a session exists; without one, the pager holds a
        // single page.
        if (!"".equals(session) && session != null) {
            mTabLayout = findViewById(R.id.tab_layout);
            mTabLayout.setupWithViewPager(mViewPager, true);
        }

        //Rating
        String versionRequested = preferencesCT.getString("ratingRequestForVersion", "none");
        int numRun = preferencesCT.getInt("numRun", 0);
        // The crash flag is written by the handler below on an earlier run. It marks the rating
        // for "2.0.2" as asked and dismissed unless it was asked and not dismissed, then restarts
        // the run count at zero.
        if (preferencesCT.getBoolean("crash",false))
        {
            Log.d(TAG,"THERE WAS A CRASH");

            if (!preferencesCT.getBoolean("askedRating",false) || preferencesCT.getBoolean("dismissedRating",false))
            {
                // Each edit().commit() is a separate synchronous write to disk.
                preferencesCT.edit().putBoolean("askedRating", true).commit();
                preferencesCT.edit().putBoolean("dismissedRating",true).commit();
                preferencesCT.edit().putString("ratingRequestForVersion","2.0.2").commit();
            }
            preferencesCT.edit().putInt("numRun",0).commit();
            preferencesCT.edit().putBoolean("crash",false).commit();
            numRun = 0;
        }

        if (!"".equals(session) && session != null) {
            // Reset the rating state once enough runs have passed for a different requested version
            if (!"".equals(versionRequested) && !"none".equals(versionRequested) && !"2.0.2".equals(versionRequested) && numRun > 120) {
                numRun=0;
                preferencesCT.edit().putInt("numRun", 0).commit();
                preferencesCT.edit().putBoolean("askedRating", false).commit();
                preferencesCT.edit().putBoolean("dismissedRating",false).commit();
                preferencesCT.edit().putString("ratingRequestForVersion","none").commit();
            }

            // Runs are counted only while a session exists; apply writes in the background.
            int runInc = numRun +1;
            preferencesCT.edit().putInt("numRun",runInc).apply();
        }

        // This replaces the default handler for every thread. It records the crash flag on disk,
        // then passes the error on to the handler that was in place before, which ends the app.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // commit writes synchronously, so the flag is on disk before the earlier handler
                // ends the process.
                preferencesCT.edit().putBoolean("crash",true).commit();
                if (previousHandler != null) previousHandler.uncaughtException(t, e);
            }
        });

        checkIfTouchIDisON();
    }


    @Override
    public void onResume() {
        super.onResume();
        // A new task runs on each resume because an AsyncTask instance can execute only once.
        new TaskSyncAlerts().execute();
    }

    private class TaskSyncAlerts extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            // Uses the activity stored in onCreate; the result is ignored, and onPostExecute does
            // nothing.
            SyncAlerts syncAlerts = new SyncAlerts(context);
            syncAlerts.syncAlerts();

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // onStop has already cleared goodTouchID, so coming back to this screen asks for the
        // fingerprint again when the lock is on.
        checkIfTouchIDisON();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("CICLO:","STOPPED");
        ((GV) getApplication()).setGoodTouchID(false);

        SharedPreferences pref = getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean boo_touchIDis_ON = pref.getBoolean("touchIDisON",false);

        // The window is secured again on leaving, so its content stays hidden in the recents list.
        if (IsTouchIDavailable()&&boo_touchIDis_ON) {
            Log.d("CICLO:", "FLAG_SECURE");
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((GV) getApplication()).setGoodTouchID(false);
    }

    private void checkIfTouchIDisON()
    {
        if (IsTouchIDavailable()) {
            Context context = getApplicationContext();
            SharedPreferences pref = context.getSharedPreferences("CT", Context.MODE_PRIVATE);
            Boolean boo_touchIDis_ON = pref.getBoolean("touchIDisON", false);
            Boolean goodTouchID = ((GV) getApplication()).getGoodTouchID();

            // FingerprintBounce opens only when the lock is on and GV has no passed check
            // recorded. A device without usable fingerprint support never opens it, even with the
            // flag set.
            if (boo_touchIDis_ON && !goodTouchID) {
                Log.d("CICLO:", "ASK FOR FINGERPRINT");
                Intent intent = new Intent(context, FingerprintBounce.class);
                startActivity(intent);

            }
        }
    }
    /**
     * With a session, the pages are added in the order Tab1, Tab3, Tab2, Balance, Trends; without
     * one, only Trends. All titles are empty, so the tab layout shows only indicators.
     */
    private void setupViewPager(ViewPager viewPager) {
        SectionsPageAdapter adapter = new SectionsPageAdapter(getSupportFragmentManager());

        SharedPreferences preferences = this.getSharedPreferences("CTX", Context.MODE_PRIVATE);
        String session = preferences.getString("session", null);
        if (!"".equals(session) && session != null) {
            adapter.addFragment(new Tab1Fragment(), "");
            adapter.addFragment(new Tab3Fragment(), "");
            adapter.addFragment(new Tab2Fragment(), "");
            adapter.addFragment(new BalanceFragment(), "");
            adapter.addFragment(new TrendsFragment(), "");
            viewPager.setAdapter(adapter);
        } else {
            adapter.addFragment(new TrendsFragment(), "");
            viewPager.setAdapter(adapter);
        }

    }

    public void handleUncaughtException (Thread thread, Throwable e)
    {
        e.printStackTrace(); // not all Android versions will print the stack trace automatically

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("crash", true);
        editor.commit();
    }

    /**
     * Returns true only on API 24 or later when the fingerprint service exists, hardware is
     * detected, permission is granted, a fingerprint is enrolled and the lock screen is secure.
     * Each check can only clear the result, and on older versions it is false.
     */
    boolean IsTouchIDavailable() {

        KeyguardManager mKeyguardManager;
        FingerprintManager fingerprintManager;

        Boolean isTIDa = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            isTIDa = true;
            if (fingerprintManager == null) {
                isTIDa = false;
            } else {

                if (!fingerprintManager.isHardwareDetected()) {
                    // Fingerprint authentication not supported
                    isTIDa = false;
                }
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    // Fingerprint authentication permission not enabled
                    isTIDa = false;
                }
                if (!fingerprintManager.hasEnrolledFingerprints()) {
                    // This happens when no fingerprints are registered.
                    isTIDa = false;
                }
                if (mKeyguardManager == null) {
                    isTIDa = false;
                } else {

                    if (!mKeyguardManager.isKeyguardSecure()) {
                        // Lock screen security not enabled in Settings
                        isTIDa = false;
                    }
                }
            }
        }
        if (isTIDa) {
            return true;
        }

        return false;
    }
}
