/*
 * Drives SettingsActivity through Robolectric. Each test opens it with setup(), works its controls
 * as a user would, then checks the stored settings, package broadcasts and service start intents
 * that result. broadcasts() reads and clears the recorded broadcasts, so each call returns only
 * what was sent since the one before. nextService() takes one started service per call. Several
 * tests reopen the activity, or follow its restart intent, to confirm the controls show the stored
 * values.
 */
package incredible.apps.bluelightfilter.eyecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import incredible.apps.bluelightfilter.eyecare.util.IActions;
import incredible.apps.bluelightfilter.eyecare.util.ThemeUtils;

public class SettingsActivityTest extends AppTestCase {

    private static SettingsActivity open(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static int primaryColor(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    private static SeekBar seekBar(Activity activity, int id) {
        return (SeekBar) activity.findViewById(id);
    }

    private static CompoundButton toggle(Activity activity, int id) {
        return (CompoundButton) activity.findViewById(id);
    }

    /** The actions sent to this package since the last call. */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Also fails if any recorded broadcast is not limited to this package.
            assertEquals(app.getPackageName(), intent.getPackage());
            actions.add(intent.getAction());
        }
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void launcherOpensSettingsInStoredTheme() throws Exception {
        prefs().setTheme(5);
        // Running startApp again makes the application read the stored theme, as a new process
        // would.
        startApp();
        assertEquals(5, ThemeUtils.sTheme);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());
        SettingsActivity activity = open(launch);
        // The activity opened from the launcher takes theme 5's primary colour.
        assertEquals(0xFF0277BD, primaryColor(activity));
        // The first setting shows below the action bar, not under it.
        int[] bar = new int[2];
        int[] filter = new int[2];
        activity.findViewById(R.id.action_bar).getLocationInWindow(bar);
        activity.findViewById(R.id.filter).getLocationInWindow(filter);
        assertTrue(filter[1] >= bar[1] + activity.findViewById(R.id.action_bar).getHeight());
    }

    @Test
    public void controlsStoreSettingsTellServiceAndShowStoredValues() {
        SettingsActivity activity = open(null);
        toggle(activity, R.id.filter).performClick();
        assertTrue(nextService().hasExtra(IActions.ACTION_FILTER_ON));
        // setProgress triggers the listener just as a drag would: 2500 plus the 1000 K floor
        // stores 3500.
        seekBar(activity, R.id.temperature).setProgress(2500);
        assertEquals(3500, prefs().getColorTemperature());
        // This broadcast comes from AppPreference itself, not from the activity.
        assertEquals(IActions.UPDATE_VALUES, broadcasts().get(0));
        toggle(activity, R.id.quick).performClick();
        assertTrue(prefs().isQuickEnable());
        assertTrue(nextService().hasExtra(IActions.QUICK_UPDATE));
        // Fullscreen starts checked, since one click stores false.
        toggle(activity, R.id.fullscreen).performClick();
        assertFalse(prefs().isFullscreen());
        seekBar(activity, R.id.hue).setProgress(90);
        assertEquals(90, prefs().getHue());
        // The fullscreen click sent RESET_UPDATE and the hue change sent UPDATE_HUE, in that
        // order.
        assertEquals(List.of(IActions.RESET_UPDATE, IActions.UPDATE_HUE), broadcasts());
        activity.findViewById(R.id.notification_none).performClick();
        assertEquals(2, prefs().getNotificationStatus());
        assertTrue(nextService().hasExtra(IActions.ACTION_UPDATE_NOTIFICATION));

        // A second instance must read back every value stored above.
        SettingsActivity shown = open(null);
        assertEquals(2500, seekBar(shown, R.id.temperature).getProgress());
        assertEquals(90, seekBar(shown, R.id.hue).getProgress());
        assertTrue(toggle(shown, R.id.quick).isChecked());
        assertFalse(toggle(shown, R.id.fullscreen).isChecked());
        assertEquals(R.id.notification_none, ((RadioGroup) shown.findViewById(R.id.notification)).getCheckedRadioButtonId());
    }

    @Test
    public void themePickerShowsTwelveSwatchesAndRestartsInPickedTheme() {
        SettingsActivity activity = open(null);
        activity.findViewById(R.id.theme).performClick();
        idle();
        RecyclerView swatches = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler);
        // All twelve swatches are laid out, and the first is the current theme.
        assertEquals(12, swatches.getChildCount());
        // The current theme's swatch shows the check mark, the others only their colour.
        assertEquals(Color.WHITE, centrePixel(swatches.getChildAt(0)));
        assertEquals(0xFFE91E63, centrePixel(swatches.getChildAt(1)));

        // Picking swatch 3 stores theme 3, finishes this activity and starts a new one, which is
        // opened to check its colour.
        swatches.getChildAt(3).performClick();
        assertEquals(3, prefs().getTheme());
        assertTrue(activity.isFinishing());
        assertEquals(0xFF74C365, primaryColor(open(shadowOf(app).getNextStartedActivity())));
    }

    @Test
    public void resetBringsBackDefaultsButKeepsTheme() {
        prefs().setTheme(4);
        prefs().setTemperature(4000);
        prefs().setDim(30);
        prefs().setQuick(true);
        prefs().setNotificationStatus(2);
        SettingsActivity activity = open(null);
        // Drops the broadcasts from opening, so only those from the reset remain.
        broadcasts();
        activity.findViewById(R.id.reset).performClick();

        // The defaults are 1500 K, dim 0, quick off and status 0, while theme 4 is kept.
        assertEquals(1500, prefs().getColorTemperature());
        assertEquals(0, prefs().getDim());
        assertFalse(prefs().isQuickEnable());
        assertEquals(0, prefs().getNotificationStatus());
        assertEquals(4, prefs().getTheme());
        assertEquals(List.of(IActions.RESET_UPDATE, IActions.QUICK_UPDATE), broadcasts());
        assertTrue(activity.isFinishing());
        // The restarted activity shows 1500 K as progress 500.
        assertEquals(500, seekBar(open(shadowOf(app).getNextStartedActivity()), R.id.temperature).getProgress());
    }

    @Test
    public void askPermissionOpensOverlayPermissionScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        open(null);
        // Without the extra, nothing opens even though the permission is missing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The extra's value is not read; its presence alone opens the permission screen for this
        // package.
        open(new Intent(app, SettingsActivity.class).putExtra("ask_permission", Manifest.permission.SYSTEM_ALERT_WINDOW));
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:" + app.getPackageName(), ask.getDataString());
    }
}
