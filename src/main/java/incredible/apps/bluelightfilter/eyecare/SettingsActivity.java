/*
 * Shows the stored eye-care settings as switches, seek bars and a radio group, and turns each
 * later change into a stored setting plus a signal to EyeCareService. onCreate applies the theme,
 * fills every control from AppPreference and attaches this activity as the listener of each one,
 * so the three callbacks only see changes made after start-up. A change reaches the service in one
 * of two ways: send() broadcasts an action limited to this package, and startFilterService()
 * starts the service with a boolean extra named after the action. Theme and reset clicks end in
 * ThemeUtils, which can restart the activity.
 */
package incredible.apps.bluelightfilter.eyecare;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import incredible.apps.bluelightfilter.eyecare.service.EyeCareService;
import incredible.apps.bluelightfilter.eyecare.util.AppPreference;
import incredible.apps.bluelightfilter.eyecare.util.IActions;
import incredible.apps.bluelightfilter.eyecare.util.ThemeUtils;

/**
 * The settings screen: one control for each stored setting. Each change is stored, then the
 * running service is told through a package broadcast or a start extra.
 */
public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Colour temperature runs from 1000 K, below which ColorUtil goes wrong, to 5000 K; the
     * temperature SeekBar holds the offset from the lowest.
     */
    private static final int MIN_TEMPERATURE = 1000;
    /**
     * Radio button ids indexed by the stored notification status, so status 0, 1 and 2 map to
     * always, active and none. onCreate indexes this array directly, so the stored status must lie
     * in 0..2.
     */
    private static final int[] NOTIFICATION_CHOICES = {R.id.notification_always, R.id.notification_active,
            R.id.notification_none};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stored theme must be applied before the views are made.
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        AppPreference preference = AppPreference.getInstance();

        // Values are shown before the listeners are set, so showing them sends nothing.
        bindSwitch(R.id.filter, preference.isEnable());
        bindSwitch(R.id.quick, preference.isQuickEnable());
        bindSwitch(R.id.quick_stick, preference.isQuickStickEnable());
        bindSwitch(R.id.backlight, preference.isBacklightControl());
        bindSwitch(R.id.backlight_auto, preference.isBacklightAuto());
        bindSwitch(R.id.fullscreen, preference.isFullscreen());
        bindSwitch(R.id.navigation, preference.isNavEnable());
        bindSwitch(R.id.gpu, preference.isGpuRendering());
        bindSwitch(R.id.hide_icon, preference.getInvisibleNotification());
        // The bar holds the offset from the floor, so a stored 3500 K shows as progress 2500.
        bindSeekBar(R.id.temperature, preference.getColorTemperature() - MIN_TEMPERATURE);
        bindSeekBar(R.id.intensity, preference.getMaxIntensity());
        bindSeekBar(R.id.dim, preference.getDim());
        bindSeekBar(R.id.hue, preference.getHue());
        bindSeekBar(R.id.backlight_min, preference.getBacklightMinPer());
        bindSeekBar(R.id.backlight_max, preference.getBacklightMaxPer());
        RadioGroup notification = (RadioGroup) findViewById(R.id.notification);
        // The button is checked before the group listener is set, so showing the stored status
        // does not write it back.
        notification.check(NOTIFICATION_CHOICES[preference.getNotificationStatus()]);
        notification.setOnCheckedChangeListener(this);
        findViewById(R.id.theme).setOnClickListener(this);
        findViewById(R.id.reset).setOnClickListener(this);

        // The extra's value is never read; only its presence counts. The permission screen opens
        // only on Android 6.0 or later, and only while the overlay permission is still missing.
        if (getIntent().hasExtra("ask_permission") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    /**
     * Assumes id names a CompoundButton in activity_settings; the state is set before the
     * listener, so the initial value is not sent as a change.
     */
    private void bindSwitch(int id, boolean checked) {
        CompoundButton button = (CompoundButton) findViewById(id);
        button.setChecked(checked);
        button.setOnCheckedChangeListener(this);
    }

    /**
     * Assumes id names a SeekBar; progress is set before the listener for the same reason as in
     * bindSwitch.
     */
    private void bindSeekBar(int id, int progress) {
        SeekBar seekBar = (SeekBar) findViewById(id);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * setPackage limits delivery to receivers inside this app.
     */
    private void send(String action) {
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    /**
     * The action travels as a boolean extra keyed by its name, not as the intent's action, and
     * startService reaches the running instance if there is one.
     */
    private void startFilterService(String extra) {
        startService(new Intent(this, EyeCareService.class).putExtra(extra, true));
    }

    /**
     * The filter switch is the only one that stores nothing here; it passes the on or off choice
     * to the service. Every other case stores first and signals second, so whoever receives the
     * signal reads the new value.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        AppPreference preference = AppPreference.getInstance();
        switch (button.getId()) {
            case R.id.filter:
                startFilterService(checked ? IActions.ACTION_FILTER_ON : IActions.ACTION_FILTER_OFF);
                break;
            case R.id.quick:
                preference.setQuick(checked);
                startFilterService(IActions.QUICK_UPDATE);
                break;
            case R.id.quick_stick:
                preference.setQuickStick(checked);
                send(IActions.UPDATE_FLOATING);
                break;
            case R.id.backlight:
                preference.setBacklightControl(checked);
                send(IActions.UPDATE_CURRENT);
                break;
            case R.id.backlight_auto:
                preference.setBacklightAuto(checked);
                send(IActions.UPDATE_CURRENT);
                break;
            case R.id.fullscreen:
                preference.setFullscreen(checked);
                send(IActions.RESET_UPDATE);
                break;
            case R.id.navigation:
                preference.setNavigation(checked);
                send(IActions.RESET_UPDATE);
                break;
            case R.id.gpu:
                preference.setGpuRendering(checked);
                send(IActions.RESET_UPDATE);
                break;
            case R.id.hide_icon:
                preference.setInvisibleNotification(checked);
                send(IActions.UPDATE_NOTIFICATION_PRIORITY);
                break;
            default:
        }
    }

    /**
     * fromUser is not checked, so a setProgress call made in code after onCreate also stores its
     * value. Every bar stores its progress as given except temperature, which adds MIN_TEMPERATURE
     * back: progress 2500 stores 3500 K.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        AppPreference preference = AppPreference.getInstance();
        switch (seekBar.getId()) {
            case R.id.temperature:
                // setTemperature, setMaxIntensity and setDim send update_values themselves.
                preference.setTemperature(progress + MIN_TEMPERATURE);
                break;
            case R.id.intensity:
                preference.setMaxIntensity(progress);
                break;
            case R.id.dim:
                preference.setDim(progress);
                break;
            case R.id.hue:
                preference.setHue(progress);
                send(IActions.UPDATE_HUE);
                break;
            case R.id.backlight_min:
                preference.setBacklightMin(progress);
                send(IActions.UPDATE_CURRENT);
                break;
            case R.id.backlight_max:
                preference.setBacklightMax(progress);
                send(IActions.UPDATE_CURRENT);
                break;
            default:
        }
    }

    /**
     * Only progress is handled; the start and end of a drag need no work.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Maps the checked button id back to its index, which is the stored status. An id that is not
     * in the array changes nothing.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        for (int status = 0; status < NOTIFICATION_CHOICES.length; status++) {
            if (NOTIFICATION_CHOICES[status] == checkedId) {
                AppPreference.getInstance().setNotificationStatus(status);
                startFilterService(IActions.ACTION_UPDATE_NOTIFICATION);
            }
        }
    }

    /**
     * Only the theme and reset views have this listener, so any click that is not theme is treated
     * as reset.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.theme) {
            ThemeUtils.show(this);
        } else {
            // Defaults are stored first, then both broadcasts let the overlay and floating button
            // rebuild from them, and the restart makes every control reload the new values.
            AppPreference.getInstance().reset(this);
            send(IActions.RESET_UPDATE);
            send(IActions.QUICK_UPDATE);
            ThemeUtils.restart(this);
        }
    }
}
