/*
 * Builds each row of a fixed eight-row settings list. getView inflates a settings_cell, sets its
 * label from the array, and then configures the row by its position: rows 1 and 2 show a switch,
 * and the other rows show an invisible full-row button. It reads state from the "CT" and "CTX"
 * shared preferences and from the GV application object. Taps and toggles go back to the hosting
 * SettingsActivity with the row view, except Help, which is opened here directly.
 */
package info.torsarex.torsarex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The same list object goes to ArrayAdapter, which derives the row count from it, and into
 * arr_settings, which supplies the labels. Positions past 7 get only their label, with the
 * layout's default widget states.
 */
class SettingsAdapter extends ArrayAdapter<String> {

    /**
     * The hosting Activity inflates the rows and gives access to preferences. It is cast to
     * SettingsActivity for callbacks and its application to GV.
     */
    private final Activity context;

    private ArrayList<String> arr_settings = new ArrayList<>();
    private final String currentAccount;

    SettingsAdapter(Activity context, ArrayList<String> array, String cAcct) {
        super(context, R.layout.settings_cell, array);
        this.context = context;
        this.arr_settings = array;
        currentAccount = cAcct;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {

        // Each call inflates a fresh view and holder and ignores convertView, so no listener or
        // visibility carries over from a previously displayed row.
        final ViewHolderSet holdSet = new ViewHolderSet();
        final View finalView;
        finalView = context.getLayoutInflater().inflate(R.layout.settings_cell, parent, false);

        holdSet.title_holSet = finalView.findViewById(R.id.SetCLbl);
        holdSet.title_holSet2 = finalView.findViewById(R.id.SetCLbl2);
        holdSet.invisible_holSet = finalView.findViewById(R.id.invisibleSCBtn);
        holdSet.switch_holSet = finalView.findViewById(R.id.switchSC);
        // The holder is attached as the view's tag, but nothing in this adapter reads it back.
        finalView.setTag(holdSet);

        // The night mode and fingerprint flags live in "CT", while the session is kept in the
        // separate "CTX" file.
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean nightMode = pref.getBoolean("night_mode", false);

        SharedPreferences prefX = context.getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE);
        // The session is null when the key is absent; every check below treats null and "" alike
        // as no session.
        final String session = prefX.getString("session", null);

        // Any exception in the per-row setup is only printed, and the view is still returned with
        // whatever was configured before the failure.
        try {
            holdSet.title_holSet.setText(arr_settings.get(position));

            // The secondary label starts hidden; only row 0 shows it again.
            holdSet.title_holSet2.setVisibility(View.GONE);

            if (position == 0) {
                // Without a session the account row's main label is hidden, but the account text
                // below is still shown.
                if (!"".equals(session) && session != null) {
                    holdSet.title_holSet.setVisibility(View.VISIBLE);
                } else {
                    holdSet.title_holSet.setVisibility(View.GONE);
                }
                holdSet.switch_holSet.setVisibility(View.GONE);
                holdSet.invisible_holSet.setVisibility(View.VISIBLE);
                // The invisible button covers the row, so a tap anywhere on it is forwarded
                // together with the row view.
                holdSet.invisible_holSet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Callbacks run only when the host is a SettingsActivity; in any other
                        // activity the tap does nothing.
                        if (context instanceof SettingsActivity) {
                            ((SettingsActivity) context).showHideAcctSpin(finalView);
                        }
                    }
                });
                holdSet.title_holSet2.setVisibility(View.VISIBLE);
                // The account name is read from the application object on every bind, so it
                // reflects the latest account after each redraw.
                String cAcct = ((GV) context.getApplication()).getCurrentAcct();
                holdSet.title_holSet2.setText(cAcct);
            }

            if (position == 1) {
                holdSet.title_holSet.setVisibility(View.VISIBLE);
                holdSet.switch_holSet.setVisibility(View.VISIBLE);
                holdSet.invisible_holSet.setVisibility(View.GONE);
                // The checked state is set before any listener is attached. As a result, restoring
                // the stored value does not fire dayNightSwitch.
                if (nightMode) {
                    holdSet.switch_holSet.setChecked(true);
                } else {
                    holdSet.switch_holSet.setChecked(false);
                }
                // The listener ignores isChecked and passes only the row view, so the receiver
                // must read the new state from that view.
                holdSet.switch_holSet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (context instanceof SettingsActivity) {
                            ((SettingsActivity) context).dayNightSwitch(finalView);
                        }
                    }
                });
            }

            if (position == 2) {
                holdSet.title_holSet.setVisibility(View.VISIBLE);
                holdSet.switch_holSet.setVisibility(View.VISIBLE);
                holdSet.invisible_holSet.setVisibility(View.GONE);
                // This is the same "CT" flag that SlidesActivity uses to decide whether to ask for
                // a fingerprint.
                Boolean boo_touchIDis_ON = pref.getBoolean("touchIDisON", false);
                if (context instanceof SettingsActivity) {
                    // When the fingerprint check fails, the switch is disabled, left at its layout
                    // default, and gets no listener, so the stored flag is not shown. When the
                    // host is not a SettingsActivity, the switch stays enabled but does nothing.
                    if (!((SettingsActivity) context).IsTouchIDavailable()) {
                        holdSet.switch_holSet.setEnabled(false);
                    } else {
                        holdSet.switch_holSet.setEnabled(true);
                        if (boo_touchIDis_ON) {
                            holdSet.switch_holSet.setChecked(true);
                        } else {
                            holdSet.switch_holSet.setChecked(false);
                        }
                        // As in row 1, the listener is attached after setChecked, so only user
                        // toggles reach setTouchID.
                        holdSet.switch_holSet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                ((SettingsActivity) context).setTouchID(finalView);
                            }
                        });
                    }
                }
            }

            if (position == 3) {
                holdSet.title_holSet.setVisibility(View.VISIBLE);
                holdSet.switch_holSet.setVisibility(View.GONE);
                holdSet.invisible_holSet.setVisibility(View.VISIBLE);
                holdSet.invisible_holSet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context instanceof SettingsActivity) {
                            ((SettingsActivity) context).goToAlertsFromSettings(finalView);
                        }
                    }
                });
            }

            if (position == 4) {
                holdSet.title_holSet.setVisibility(View.VISIBLE);
                holdSet.switch_holSet.setVisibility(View.GONE);
                holdSet.invisible_holSet.setVisibility(View.VISIBLE);
                holdSet.invisible_holSet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context instanceof SettingsActivity) {
                            ((SettingsActivity) context).goToWebsite(finalView);
                        }
                    }
                });
            }

            if (position == 5) {
                holdSet.title_holSet.setVisibility(View.VISIBLE);
                holdSet.switch_holSet.setVisibility(View.GONE);
                holdSet.invisible_holSet.setVisibility(View.VISIBLE);
                holdSet.invisible_holSet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Help is started straight from the adapter's activity, so it works
                        // whichever activity hosts the list.
                        Intent intent = new Intent(context, HelpActivity.class);
                        context.startActivity(intent);
                    }
                });
            }

            if (position == 6) {
                holdSet.title_holSet.setVisibility(View.VISIBLE);
                holdSet.switch_holSet.setVisibility(View.GONE);
                holdSet.invisible_holSet.setVisibility(View.VISIBLE);
                holdSet.invisible_holSet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context instanceof SettingsActivity) {
                            ((SettingsActivity) context).goToSupport(finalView);
                        }
                    }
                });
            }

            if (position == 7) {
                // Without a session the label switches to the login string. The tap still goes to
                // askLogOut, which handles both cases.
                if ("".equals(session) || session == null) {
                    holdSet.title_holSet.setText(context.getResources().getText(R.string.login, null));
                }
                holdSet.title_holSet.setVisibility(View.VISIBLE);
                holdSet.switch_holSet.setVisibility(View.GONE);
                holdSet.invisible_holSet.setVisibility(View.VISIBLE);
                holdSet.invisible_holSet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context instanceof SettingsActivity) {
                            ((SettingsActivity) context).askLogOut(finalView);
                        }
                    }
                });
            }


        } catch (Exception e) {
            System.out.println("ERROR");
        }


        return finalView;
    }


    /**
     * Holds the four widgets found in one inflated cell.
     */
    static class ViewHolderSet {

        TextView title_holSet;
        TextView title_holSet2;
        Switch switch_holSet;
        Button invisible_holSet;
        int position;

    }
}
