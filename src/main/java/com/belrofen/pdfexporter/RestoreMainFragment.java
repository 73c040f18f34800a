/*
 * Main screen fragment whose buttons lead to the backup screens, with an options menu for the
 * privacy policy, rating and the premium app. onCreateView wires the two buttons to onClick, loads
 * the default SharedPreferences and stores the host activity in a static field. For non-premium
 * users it may also show a rate prompt driven by the "showInterstitial" count and the "rateUs"
 * flag. onClick maps view ids to activities, except that the backup button opens an SMS or Call
 * Log chooser, which leads on to openBackupRestoreScreen. prefs and prefsEditor exist only after
 * onCreateView, and the dialogs and menu actions rely on them.
 */
package com.belrofen.pdfexporter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import premium.PremiumChecker;

/**
 * Lint's static-field leak warning is silenced for the static hostActivity below.
 */
@SuppressLint("StaticFieldLeak")
public class RestoreMainFragment extends Fragment implements View.OnClickListener {

    /**
     * Reassigned to the current activity on every onCreateView; openBackupRestoreScreen builds its
     * intents from it.
     */
    static Activity hostActivity;
    // Cleared whenever the user is sent out to the store or the website
    static boolean returningFromStore = true;
    private Button pdfBackupOnlyButton;
    private Button backUpRestoreButton;
    /**
     * Null until onCreateView runs; the rate dialog, the menu actions and markFirstLogin all
     * depend on it.
     */
    private SharedPreferences prefs;
    /**
     * A single editor created in onCreateView and reused by markFirstLogin.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Shows the dialog only while the fragment is attached. The positive button opens the premium
     * app's store page through the market scheme, and falls back to the web page when nothing
     * handles that scheme. If building the dialog throws, a toast names the app instead.
     */
    private void showPremiumDialog() {
        try {
            if (isAdded()) {
                if (getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(R.string.pv);
                    builder.setIcon(R.drawable.ic_premium);
                    builder.setMessage(R.string.pvSupport);
                    builder.setPositiveButton(R.string.iWantoSupport, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            try {
                                // Cleared before launching, so it is false whichever of the two
                                // store links ends up opening.
                                RestoreMainFragment.returningFromStore = false;

                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belrofen.pdfexporterpremium")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.belrofen.pdfexporterpremium")));
                            }
                        }
                    });


// Setting Negative "NO" Button
                    builder.setNegativeButton(R.string.noThanks, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        } catch (Exception e) {

            Toast.makeText(getActivity(), "Please search 'E2PDF Pro' on playstore and enjoy our premium app ", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Shows the privacy_policy layout in a dialog that cannot be cancelled. OK records first
     * login, and the positive button opens the policy website.
     */
    private void showPrivacyPolicy(String title) {
        try {
            if (isAdded()) {

                if (getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    builder.setView(inflater.inflate(R.layout.privacy_policy, null));

                    // Back and outside taps do not close it, so the user must choose one of the
                    // two buttons.
                    builder.setCancelable(false);
                    builder.setTitle(title);
                    builder.setIcon(R.drawable.ic_info);

                    // Only OK records first login; leaving for the website does not.
                    builder.setNegativeButton(getResources().getString(R.string.ok), (dialogInterface, i) -> markFirstLogin(dialogInterface, i));

                    builder.setPositiveButton("View policy on our website", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            returningFromStore = false;
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sites.google.com/view/example-app/home")));
                        }
                    });

                    AlertDialog dialog = builder.create();

                    dialog.show();

                    // The colours are set after show(), because AlertDialog.getButton returns null
                    // until the dialog has been shown.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                }
            }
        } catch (Exception e) {
            // The fallback toast gives the policy address in text.
            if (getActivity() != null)
                Toast.makeText(getActivity(), "Please check our privacy policy at https://sites.google.com/view/example-app/home", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes firstLogin = 1 with commit, which saves at once and blocks until done; the dialog
     * arguments are unused.
     */
    private void markFirstLogin(DialogInterface dialogInterface, int i) {
        prefsEditor.putInt("firstLogin", 1).commit();
    }

    /**
     * item is the chooser index: 0 (SMS) opens calllog_inbox_backup_restore_activity, and any
     * other index, here 1 (Call Log), opens calllog_backup_restore_activity.
     */
    private void openBackupRestoreScreen(DialogInterface dialogInterface, int item) {

        if (getActivity() != null && isAdded()) {
            Intent intent = null;
            switch (item) {
                case 0:
                    intent = new Intent(this.hostActivity, calllog_inbox_backup_restore_activity.class);
                    break;
                default:
                    intent = new Intent(this.hostActivity, calllog_backup_restore_activity.class);
                    break;
            }
            startActivity(intent);
        }
    }


    /**
     * Returns a new fragment with no arguments.
     */
    public static RestoreMainFragment newInstance() {
        RestoreMainFragment fragment = new RestoreMainFragment();


        return fragment;
    }

    private void showBackupChoice() {
        if (isAdded()) {
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Backup and Restore");

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                        getActivity(),
                        android.R.layout.select_dialog_singlechoice);
                // The order of these adds sets the indices that openBackupRestoreScreen switches
                // on.
                arrayAdapter.add("SMS");
                arrayAdapter.add("Call Log");
                builder.setAdapter(arrayAdapter, (dialog, item) -> openBackupRestoreScreen(dialog, item));
                builder.show();
            }
        }

    }

    /**
     * Yes saves "done" and opens the store page, Later changes nothing so the prompt can return,
     * and Never saves "done" so it stops.
     */
    private void showRateDialog() {
        try {
            if (isAdded()) {
                if (getActivity() != null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyleBlue);
                    builder.setTitle(getResources().getString(R.string.rate));
                    builder.setIcon(R.drawable.ic_info);
                    builder.setMessage(getResources().getString(R.string.five_start_rating));

                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // The flag and "done" are written before startActivity, so they
                                // hold even when the web fallback runs.
                                returningFromStore = false;
                                prefs.edit().putString("rateUs", "done").apply();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belrofen.pdfexporter")));
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.belrofen.pdfexporter")));
                            }
                        }
                    });

                    builder.setNeutralButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.never), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            prefs.edit().putString("rateUs", "done").apply();
                        }
                    });

                    // Showing Alert Message
                    builder.show();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Only takes effect because onCreateView calls setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.privacy_policy, menu);


        super.onCreateOptionsMenu(menu, menuInflater);
    }


    /**
     * Maps the three menu ids to actions. Anything else goes to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.privacyPolicyMenu:
                showPrivacyPolicy("Privacy Policy");
                return true;
            case R.id.rateusmenu:
                try {
                    // The menu's rate item marks rating done and goes straight to the store, with
                    // no dialog.
                    prefs.edit().putString("rateUs", "done").commit();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belrofen.pdfexporter")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.belrofen.pdfexporter")));
                }

                return true;
            case R.id.tryPremium:
                showPremiumDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootview = inflater.inflate(R.layout.restore_main_frag_new, container, false);


        backUpRestoreButton = rootview.findViewById(R.id.backUpRestoreButton);
        backUpRestoreButton.setOnClickListener(this);

        pdfBackupOnlyButton = rootview.findViewById(R.id.pdfBackupOnly);
        pdfBackupOnlyButton.setOnClickListener(this);

        // Both prefs and prefsEditor are set on every view creation.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefsEditor = prefs.edit();

        if (getActivity() != null)
            getActivity().setTitle(R.string.app_name);
        hostActivity = getActivity();


        if (!PremiumChecker.isPremium(getActivity())) {
            // The count is read from "showInterstitial", defaulting to 0, and is not changed in
            // this file.
            int launchCount = prefs.getInt("showInterstitial", 0);
            // "rateUs" has three states: absent (set to "1" below, no prompt), "done" (never
            // prompt) or any other value (prompt by count).
            String rateUsDone = prefs.getString("rateUs", null);

            if (rateUsDone == null || rateUsDone.equalsIgnoreCase("done")) {
                if (rateUsDone == null) {
                    prefs.edit().putString("rateUs", "1").apply();
                }


            } else {
                // Prompts when the count is a positive multiple of 4: 4 or 8 shows the dialog,
                // while 0 fails the > 1 test and 2 or 6 fail the modulo.
                if (launchCount % 4 == 0 && launchCount > 1)
                    showRateDialog();
            }
        }


        // If the layout has no toolBar, the null view throws and the catch lets the screen load
        // without styling it.
        try {
            Toolbar toolbar = rootview.findViewById(R.id.toolBar);
            toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
            toolbar.setTitle(R.string.app_name);
        } catch (Exception e) {

        }

        setHasOptionsMenu(true);
        return rootview;
    }

    /**
     * In onCreateView only backUpRestoreButton and pdfBackupOnly get this listener; each other id
     * opens its screen for any view that has that id and uses this listener.
     */
    @Override
    public void onClick(View view) {


        try {
            if (isAdded()) {
                Intent intent = null;
                if (getActivity() != null) {
                    androidx.fragment.app.FragmentActivity activity = getActivity();
                    switch (view.getId()) {
                        case R.id.specificContacts:
                            intent = new Intent(activity, Contacts_Grid.class);
                            break;

                        case R.id.allContacts:
                            intent = new Intent(activity, Contacts.class);
                            break;

                        case R.id.smsStatistics:
                            intent = new Intent(activity, SMS_Statistics.class);
                            break;

                        case R.id.callStatistics:
                            intent = new Intent(activity, Call_Statistics.class);
                            break;

                        case R.id.sms:
                            intent = new Intent(activity, SMS_screen.class);
                            break;

                        case R.id.callLog:
                            intent = new Intent(activity, CallLog.class);
                            break;

                        case R.id.pdfBackupOnly:

                            intent = new Intent(activity, PDF_Backup_Landing_Screen.class);
                            break;
                        // Opens the chooser instead of an activity, and returns so that
                        // startActivity is not reached with a null intent.
                        case R.id.backUpRestoreButton:

                            showBackupChoice();
                            return;
                        // Unknown ids do nothing.
                        default:
                            return;
                    }
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
        }


    }
}
