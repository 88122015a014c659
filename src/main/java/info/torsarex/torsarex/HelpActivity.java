/*
 * Shows the help screen, themed dark when the night_mode flag in the CT preferences is set. It has
 * a toolbar, a floating button that opens an external support page in the browser, and four
 * separators coloured to match the mode.
 */
package info.torsarex.torsarex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag defaults to false, so without a stored value the light theme and light
        // separator colour are used.
        SharedPreferences settings = getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean nightModePrefs = settings.getBoolean("night_mode", false);

        // setTheme has to run before super.onCreate and setContentView, so that the inflated
        // layout picks up the dark style.
        if (nightModePrefs) {
            setTheme(R.style.DarkThemeH);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // ACTION_VIEW with an https URI hands the page to whichever app the device resolves for
        // it, normally a browser.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("https://helpdesk-portal.example/support/solutions");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        ImageView sep1 = (ImageView) findViewById(R.id.faqsep);
        ImageView sep2 = (ImageView) findViewById(R.id.faqsep2);
        ImageView sep3 = (ImageView) findViewById(R.id.faqsep3);
        ImageView sep4 = (ImageView) findViewById(R.id.faqsep4);

        // Separator colours follow the same flag as the theme and are set on each of the four
        // views one by one.
        if (nightModePrefs) {
            sep1.setBackgroundColor(getResources().getColor(R.color.ctSeparatorDark)); //set individually separator color
            sep2.setBackgroundColor(getResources().getColor(R.color.ctSeparatorDark));
            sep3.setBackgroundColor(getResources().getColor(R.color.ctSeparatorDark));
            sep4.setBackgroundColor(getResources().getColor(R.color.ctSeparatorDark));
        } else {
            sep1.setBackgroundColor(getResources().getColor(R.color.ctSeparator));
            sep2.setBackgroundColor(getResources().getColor(R.color.ctSeparator));
            sep3.setBackgroundColor(getResources().getColor(R.color.ctSeparator));
            sep4.setBackgroundColor(getResources().getColor(R.color.ctSeparator));
        }
    }

    /**
     * Has the public void method(View) shape that an android:onClick layout attribute needs.
     * finish closes this screen and returns to the previous activity.
     */
    public void closeHelpView(View view) {
        finish();
    }
}
