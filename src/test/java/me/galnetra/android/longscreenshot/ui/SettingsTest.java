/*
 * Tests the settings screen, opened the way a user opens it: from MainActivity's settings menu
 * item. setUp builds SettingsActivity from the intent the main screen started and takes the
 * PreferenceFragment placed in android.R.id.content. tap() finds a preference's row in the
 * fragment's ListView and clicks it, so the list's own click handling runs. The tests then check
 * summaries, values stored through PrefUtils, the folder chooser, and the intents the about and
 * rate entries fire.
 */
package me.galnetra.android.longscreenshot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import me.galnetra.android.longscreenshot.HostTest;
import me.galnetra.android.longscreenshot.helper.PrefUtils;
import me.galnetra.android.stitchcraft.free.R;

public class SettingsTest extends HostTest {
    private Application app;
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void openFromMainScreen() {
        app = RuntimeEnvironment.getApplication();
        PrefUtils.setHelpShown(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings fragment is looked up by the content container's id, so every later pref()
        // and tap() call depends on it being placed there.
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference pref(int key) {
        // Keys are string resources, so the id is turned into its string first. findPreference
        // gives null for a key not on the screen, which is what the removed-entries checks rely
        // on.
        return fragment.findPreference(app.getString(key));
    }

    /** Taps the preference's row in the settings list, as a user does. */
    private void tap(int key) {
        Preference preference = pref(key);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are the Preference objects themselves, so an identity check is
            // enough to find the row.
            if (list.getAdapter().getItem(i) == preference) {
                // The row view comes from the adapter so the click has a real view to pass. Idling
                // afterwards runs whatever the click posts, such as showing a dialog or fragment.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reaching this means the preference is not in the list, for example when it exists but is
        // hidden.
        throw new AssertionError("not listed: " + preference.getKey());
    }

    @Test
    public void orientationSummaryFollowsTheChoice() {
        // Before any choice, the summary shows the bottom-to-top option.
        assertEquals(app.getString(R.string.pref_stitch_orientation_bottom_top),
                pref(R.string.pref_stitch_orientation_key).getSummary());

        tap(R.string.pref_stitch_orientation_key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the top-to-bottom choice, and it is stored as 1.
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.pref_stitch_orientation_top_bottom),
                pref(R.string.pref_stitch_orientation_key).getSummary());
        assertEquals(1, PrefUtils.getStitchOrientation(app));
    }

    @Test
    public void chosenSaveFolderIsStoredAndShown() {
        // The new folder sits inside the current save folder. Its parent is therefore what the
        // summary shows before anything is chosen.
        File chosen = new File(PrefUtils.getSavePath(app), "Chosen");
        assertTrue(chosen.mkdirs());
        assertEquals(chosen.getParent(), pref(R.string.pref_save_path_key).getSummary());

        tap(R.string.pref_save_path_key);
        DirectoryChooserFragment chooser = null;
        // If several chooser fragments are present, the last one listed is used. If none is shown,
        // chooser stays null and the next line fails.
        for (android.app.Fragment shown : activity.getFragmentManager().getFragments()) {
            if (shown instanceof DirectoryChooserFragment) {
                chooser = (DirectoryChooserFragment) shown;
            }
        }
        ListView folders = (ListView) chooser.getView().findViewById(net.rdrei.android.dirchooser.R.id.directoryList);
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            // The chooser lists folder names as plain strings. Clicking "Chosen" and then
            // confirming is expected to store that folder and show it as the summary.
            if ("Chosen".equals(folders.getAdapter().getItem(i))) {
                folders.performItemClick(folders.getAdapter().getView(i, null, folders), i, i);
            }
        }
        chooser.getView().findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(chosen.getPath(), PrefUtils.getSavePath(app));
        assertEquals(chosen.getPath(), pref(R.string.pref_save_path_key).getSummary());
    }

    @Test
    public void otherEntriesOpenAboutAndTheMarketAndProIsGone() {
        // Both entries are expected to be absent from this screen, so findPreference returns null
        // for them.
        assertNull(pref(R.string.pref_pro_key));
        assertNull(pref(R.string.pref_match_percent_key));

        tap(R.string.pref_about_key);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about text is read from the first child of the about activity's content view.
        String text = ((TextView) ((ViewGroup) aboutActivity.findViewById(android.R.id.content)).getChildAt(0))
                .getText().toString();
        assertTrue(text, text.contains(app.getString(R.string.app_name)) && text.contains("1.0"));

        tap(R.string.pref_rate_key);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate entry opens a market details link for the package id given here, through
        // ACTION_VIEW.
        assertEquals(Uri.parse("market://details?id=com.example.stitchcraft.free"), rate.getData());
    }
}
