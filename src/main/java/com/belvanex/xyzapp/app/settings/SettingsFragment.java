/*
 * Builds the settings screen. It inflates the layout and wires rows, switches and texts to browser
 * links, dialogs, reminder toggles, a cache wipe and a camera-gated registration dialog. Each
 * "new" badge is made visible at creation and hidden again when its flag key already exists in the
 * default shared preferences. Using the matching control writes that key as false, so the badge
 * stays hidden on later visits. Registration has two paths: it opens directly when camera
 * permission is held, and otherwise it opens from onRequestPermissionsResult after the user grants
 * it.
 */
package com.belvanex.xyzapp.app.settings;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.XyzAnalyticsApplication;
import com.belvanex.xyzapp.app.dialog.DialogFactory;
import com.belvanex.xyzapp.prefs.PrivacyReminder;
import com.belvanex.xyzapp.prefs.RegistrationReminder;

import java.io.File;

public class SettingsFragment extends Fragment {
    private View settingsView;
    private TableRow privacyPolicyRow;
    private TableRow termsOfUseRow;
    private TableRow registrationRow;
    private TextView clearCacheText;
    private TextView versionText;
    private ImageView iconNewRegistration;
    private SharedPreferences preferences;
    /**
     * These flags are read once in onCreateView and are not updated after the key is written, so
     * the listeners test the value from creation time.
     */
    private Boolean firstTimeRegistration;
    private SharedPreferences.Editor editor;
    private Switch registrationReminderSwitch;
    private Switch privacyPolicyReminderSwitch;
    private TextView privacyPolicyReminderText;
    private ImageView iconNewReminder;
    private Boolean firstTimeReminder;
    private ImageView iconNewPolicy;
    private Boolean firstTimePolicy;
    /**
     * Only identifies the camera request so that onRequestPermissionsResult can match its own
     * result; the number has no other use here.
     */
    private int cameraRequestCode = 123;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settingsView = inflater.inflate(R.layout.navigation_settings, container, false);
        termsOfUseRow = settingsView.findViewById(R.id.btnTermsOfUse);
        privacyPolicyRow = settingsView.findViewById(R.id.btnPrivacyPolicy);
        clearCacheText = settingsView.findViewById(R.id.txtClearCache);
        versionText = settingsView.findViewById(R.id.currentVersion);
        registrationRow = settingsView.findViewById(R.id.btnRegistration);
        iconNewRegistration = settingsView.findViewById(R.id.iconNewRegistration);
        settingsView.findViewById(R.id.iconNewRegistration).setVisibility(View.VISIBLE);
        iconNewReminder = settingsView.findViewById(R.id.iconNewReminder);
        settingsView.findViewById(R.id.iconNewReminder).setVisibility(View.VISIBLE);
        iconNewPolicy = settingsView.findViewById(R.id.iconNewPolicy);
        settingsView.findViewById(R.id.iconNewPolicy).setVisibility(View.VISIBLE);

        registrationReminderSwitch = settingsView.findViewById(R.id.RegistrationReminder);
        privacyPolicyReminderSwitch = settingsView.findViewById(R.id.PrivacyPolicyReminder);
        privacyPolicyReminderText = settingsView.findViewById(R.id.textPrivacyPolicyReminder);
        privacyPolicyReminderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_privacy_policy)));
                startActivity(intent);
            }
        });
        /**
         * Reminder and policy message
         */
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing key reads as true, so a fresh install counts as first time for all three
        // features.
        firstTimeRegistration = preferences.getBoolean("mFirstTimeRegistration", true);
        firstTimeReminder = preferences.getBoolean("mFirstTimeReminder", true);
        firstTimePolicy = preferences.getBoolean("mFirstTimePolicy", true);

        Log.d("mFirstTimeReminder", String.valueOf(firstTimeReminder));
        Log.d("mFirstTimePolicy", String.valueOf(firstTimePolicy));

        // The test is for the key's presence, not its value: any stored value hides the badge, and
        // this class only ever stores false.
        if (preferences.contains("mFirstTimeRegistration")) {
            iconNewRegistration.setVisibility(View.INVISIBLE);
        }

        if (preferences.contains("mFirstTimeReminder")) {
            iconNewReminder.setVisibility(View.INVISIBLE);
        }

        if (preferences.contains("mFirstTimePolicy")) {
            iconNewPolicy.setVisibility(View.INVISIBLE);
        }


        // The listeners are attached before setChecked below, so loading the stored state also
        // runs them whenever it changes the switch from its layout default.
        registrationReminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persisting the choice is left to RegistrationReminder; this listener only
                // forwards the new state and clears the badge.
                RegistrationReminder.setShouldRemind(isChecked);

                // While the creation-time flag is true, every toggle rewrites the key and hides
                // the badge, which leaves the same end state.
                if (firstTimeReminder) {
                    iconNewReminder.setVisibility(View.INVISIBLE);
                    editor = preferences.edit();
                    editor.putBoolean("mFirstTimeReminder", false);
                    editor.commit();
                }
            }
        });
        privacyPolicyReminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrivacyReminder.setUploadLog(isChecked);

                if (firstTimePolicy) {
                    iconNewPolicy.setVisibility(View.INVISIBLE);
                    editor = preferences.edit();
                    editor.putBoolean("mFirstTimePolicy", false);
                    editor.commit();
                }
            }
        });
        // Must run before getShouldRemind on the next lines, so that the switch reflects the
        // current member's stored setting.
        RegistrationReminder.init(SessionStore.getMemberId(), getContext());


        registrationReminderSwitch.setChecked(RegistrationReminder.getShouldRemind());
        // The privacy switch reads its state from PrivacyReminder with the context, unlike the
        // registration switch, which was initialised above.
        privacyPolicyReminderSwitch.setChecked(PrivacyReminder.loadUploadLog(getContext()));

        // Shows the installed versionName. If the package lookup fails, the text keeps whatever
        // the layout gives it.
        try {
            versionText.setText(getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        settingsView.findViewById(R.id.btnChangePassword)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A null tag means the dialog cannot later be found by tag in the fragment
                        // manager.
                        new ChangePasswordDialog().show(getFragmentManager(), null);

                    }
                });

        termsOfUseRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If no app can handle the view intent, startActivity throws. The catch keeps the
                // tap from crashing the screen.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_terms_of_service)));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        privacyPolicyRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_privacy_policy)));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        clearCacheText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener passed here is what runs clearCache, so the cache is only deleted
                // through the confirm dialog.
                new DialogFactory(getActivity()).createConfirmDialog(
                        getString(R.string.clean_cache),
                        getString(R.string.message_clean_cache),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                clearCache();
                            }
                        }).show();
            }
        });

        registrationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XyzAnalyticsApplication.logEvent("select_settings_reg", new Bundle());

                // The flag is written on the first click whatever happens with the permission
                // below. The badge is also hidden at the end of this handler on both paths.
                if (firstTimeRegistration) {
                    editor = preferences.edit();
                    editor.putBoolean("mFirstTimeRegistration", false);
                    editor.commit();
                }

                // Calling the fragment's requestPermissions sends the result back to this
                // fragment's onRequestPermissionsResult rather than only to the activity.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
                } else {
                    new ProductRegistrationDialog().show(getFragmentManager(), null);
                }

                iconNewRegistration.setVisibility(View.INVISIBLE);
            }
        });

        return settingsView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results carrying other request codes fall through with no action beyond the super call.
        if (requestCode == cameraRequestCode) {
            // An empty grantResults array, which the platform returns when the request is
            // interrupted, is handled like a denial and shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // The dialog is added through a transaction here rather than show(). If commit
                    // throws IllegalStateException, for example after the fragment state was
                    // saved, the exception is swallowed and no dialog appears.
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.add(new ProductRegistrationDialog(), null);
                    fragmentTransaction.commit();
                } catch (IllegalStateException ise){
                    // ignore
                }
            } else {
                Toast.makeText(getActivity(), "Access camera denied", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Deletes depth-first because File.delete does not remove a directory that still has entries.
     * For cache/a/b.txt it deletes b.txt, then a, then cache. The first child that fails to delete
     * stops the walk and returns false, leaving that child's remaining siblings in place.
     */
    private boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            final String[] deletePath = fileOrDirectory.list();
            for (int index = 0; index < deletePath.length; index++) {
                if (!deleteRecursive(new File(fileOrDirectory, deletePath[index]))) {
                    return false;
                }
            }
        }
        // Plain files skip the loop and are deleted directly. Directories reach this line only
        // after all their children were removed.
        return fileOrDirectory.delete();
    }

    /**
     * Passes the cache directory itself to deleteRecursive, so the directory is removed along with
     * its contents. Any exception is printed and does not propagate to the dialog.
     */
    public void clearCache() {
        try {
            File dir = getContext().getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteRecursive(dir);
                Log.e("SettingsPage", "Success");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
