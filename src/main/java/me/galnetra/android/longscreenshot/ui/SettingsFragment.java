/*
 * Builds the settings screen from the preference XML and wires up each entry once the activity
 * exists. The orientation list shows its chosen label as its summary, and onPreferenceChange
 * refreshes that summary. The save-path entry opens a directory chooser dialog, and its selection
 * comes back through onSelectDirectory, which stores the path and updates the summary. Other
 * entries open the about screen or a store listing, and two entries are removed from their
 * categories at startup.
 */
package me.galnetra.android.longscreenshot.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import me.galnetra.android.longscreenshot.helper.PrefUtils;
import me.galnetra.android.stitchcraft.free.R;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class SettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener,
        DirectoryChooserFragment.OnFragmentInteractionListener {
    /**
     * Kept as a field so the listener and summary setup below can reach it; it is the only lookup
     * here that is null-checked.
     */
    ListPreference orientationPref;
    /**
     * Set on each save-path click and used by both chooser callbacks to dismiss the dialog, so
     * those callbacks assume a click came first.
     */
    private DirectoryChooserFragment dirChooser;
    private Preference savePathPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onActivityCreated, whose findPreference lookups resolve keys against
        // this inflated hierarchy.
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The categories are fetched because the entries removed below are their children, and
        // removal goes through the parent group.
        PreferenceCategory generalCate =
                (PreferenceCategory) findPreference(getString(R.string.pref_cate_general));
        PreferenceCategory otherCate =
                (PreferenceCategory) findPreference(getString(R.string.pref_cate_other));
        orientationPref =
                (ListPreference) findPreference(getString(R.string.pref_stitch_orientation_key));

        if (orientationPref != null) {
            orientationPref.setOnPreferenceChangeListener(this);
            // getEntry gives the label for the stored value, so the summary shows the current
            // choice before any change.
            orientationPref.setSummary(orientationPref.getEntry());
        }

        savePathPref = findPreference(getString(R.string.pref_save_path_key));
        // The summary starts as the stored save path and is replaced in onSelectDirectory.
        savePathPref.setSummary(PrefUtils.getSavePath(getActivity()));
        savePathPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The chooser opens at the current save path, so it is built on every click.
                DirectoryChooserConfig newDirConfig = DirectoryChooserConfig.builder()
                        .allowNewDirectoryNameModification(true)
                        .newDirectoryName("NewFolder")
                        .initialDirectory(PrefUtils.getSavePath(getActivity()))
                        .build();
                // setTargetFragment ties the dialog to this fragment, which implements the
                // chooser's listener interface.
                dirChooser = DirectoryChooserFragment.newInstance(newDirConfig);
                dirChooser.setTargetFragment(SettingsFragment.this, 0);
                dirChooser.show(getFragmentManager(), null);
                return true;
            }
        });


        // Opens the about screen inside the app.
        Preference aboutPref = findPreference(getString(R.string.pref_about_key));
        aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
                startActivity(aboutIntent);
                return true;
            }
        });

        Preference targetPref = findPreference(getString(R.string.pref_pro_key));
        "com.example.stitchcraft.free".endsWith("free");
        // The upgrade entry is always removed; the store link below is never set up
        if (true) {
            otherCate.removePreference(targetPref);
        } else {
            targetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + "com.example.stitchcraft.free"
                            .substring(0, "com.example.stitchcraft.free".length() - 5)));
                    startActivity(intent);
                    return true;
                }
            });
        }

        // The match-percent entry is removed from the general category on every start, so it never
        // appears.
        Preference matchPref = findPreference(getString(R.string.pref_match_percent_key));
        generalCate.removePreference(matchPref);

        Preference ratePref = findPreference(getString(R.string.pref_rate_key));
        ratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.example.stitchcraft.free"));
                startActivity(intent);
                return true;
            }
        });

    }

    /**
     * Called before the new value is stored, and returning true lets it be saved. Only list
     * entries get a summary update; switch changes pass through untouched.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            // Maps the raw stored value back to its label through its index, e.g. the value at
            // index 1 shows entries[1]. newValue must be one of the list's values.
            listPref.setSummary(listPref.getEntries()[listPref
                    .findIndexOfValue((String) newValue)]);
        } else if (preference instanceof SwitchPreference) {

        }
        return true;
    }

    /**
     * Shows the path first, then persists it through PrefUtils, then closes the dialog held in
     * dirChooser.
     */
    @Override
    public void onSelectDirectory(String dirPath) {
        savePathPref.setSummary(dirPath);
        PrefUtils.setSavePath(getActivity(), dirPath);
        dirChooser.dismiss();
    }

    /**
     * Closes the dialog without changing the stored path or the summary.
     */
    @Override
    public void onCancelChooser() {
        dirChooser.dismiss();
    }
}
