/*
 * Holds a single shared instance over a DPreference store named "_settings", with typed getters
 * and setters for filter, backlight, navigation, notification and theme settings. init must run
 * before getInstance, which otherwise returns null. It also works out once whether the device has
 * a light sensor and a navigation bar, and those results gate some defaults. Setters for
 * intensity, temperature and dim send an in-app UPDATE_VALUES broadcast so that listeners can
 * re-read the values.
 */
package incredible.apps.bluelightfilter.eyecare.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import me.dozen.dpreference.DPreference;

public class AppPreference {

    /**
     * Set by init only when empty and replaced by reinit, so a caller holding an older reference
     * keeps reading through the old object.
     */
    private static AppPreference _instance;
    /**
     * Store key names; the strings must not change, or previously saved settings are no longer
     * found.
     */
    private static String KEY_ENABLE = "_enable";
    public static String KEY_THEME = "_themes";
    private static String KEY_NAVIGATION = "_navigation";
    private static String KEY_QUICK = "_quick";
    private static String KEY_QUICK_STICK = "_quick_stick";
    private static String KEY_NOTIFICATION_ICON = "_not_icon";

    private static String KEY_FULL = "settings_fullscreen";
    private static String KEY_TEMP = "settings_color_temperature2";
    private static String KEY_HIDE_NOTF = "inv_not";
    private static String KEY_NOTF_STATE = "noti_index";
    private static String KEY_DIM = "settings_dim";
    private static String KEY_INTENSITY = "settings_intensity";
    private static String KEY_GPU = "settings_gpu";
    private static String KEY_HUE = "settings_color_hue";
    private static String KEY_BACKLIGHT = "settings_backlight_control";
    private static String KEY_BACKLIGHT_AUTO = "settings_backlight_auto";
    private static String KEY_BACKLIGHT_MIN = "settings_backlight_min";
    private static String KEY_BACKLIGHT_MAX = "settings_backlight_max";


    /**
     * Every get and put goes straight through this store; no values are cached in this class.
     */
    private DPreference mPreferences;
    /**
     * True when a light sensor exists; without one, automatic backlight reads false and its setter
     * does nothing.
     */
    public final boolean isSensor;
    /**
     * Default for the navigation setting when the user has never chosen one.
     */
    public final boolean hasNavBar;
    private Context context;

    public boolean getInvisibleNotification() {
        return mPreferences.getBoolean(KEY_HIDE_NOTF, false);
    }

    public void setInvisibleNotification(boolean value) {
        mPreferences.putBoolean(KEY_HIDE_NOTF, value);
    }

    public int getNotificationStatus() {
        return mPreferences.getInt(KEY_NOTF_STATE, 0);
    }

    public void setNotificationStatus(int what) {
        mPreferences.putInt(KEY_NOTF_STATE, what);
    }

    /**
     * Paused is stored as the inverse of the enable flag, so there is no separate paused key.
     */
    public void setPaused(boolean isPaused) {
        setFilter(!isPaused);
    }


    /**
     * Clears every listed key except KEY_THEME, so the theme survives a reset, then replaces the
     * shared instance so the sensor and navigation checks run again.
     */
    public void reset(Context context_) {
        mPreferences.removePreference(KEY_ENABLE);
        mPreferences.removePreference(KEY_NAVIGATION);
        mPreferences.removePreference(KEY_QUICK);
        mPreferences.removePreference(KEY_QUICK_STICK);
        mPreferences.removePreference(KEY_NOTIFICATION_ICON);
        mPreferences.removePreference(KEY_FULL);
        mPreferences.removePreference(KEY_TEMP);
        mPreferences.removePreference(KEY_HIDE_NOTF);
        mPreferences.removePreference(KEY_NOTF_STATE);
        mPreferences.removePreference(KEY_DIM);
        mPreferences.removePreference(KEY_INTENSITY);
        mPreferences.removePreference(KEY_GPU);
        mPreferences.removePreference(KEY_HUE);
        mPreferences.removePreference(KEY_BACKLIGHT);
        mPreferences.removePreference(KEY_BACKLIGHT_AUTO);
        mPreferences.removePreference(KEY_BACKLIGHT_MIN);
        mPreferences.removePreference(KEY_BACKLIGHT_MAX);
        AppPreference.reinit(context.getApplicationContext());
    }

    public boolean isPaused() {
        return !isEnable();
    }


    public boolean isBacklightControl() {
        return mPreferences.getBoolean(KEY_BACKLIGHT, false);
    }

    public boolean isBacklightAuto() {
        return isSensor && mPreferences.getBoolean(KEY_BACKLIGHT_AUTO, true);
    }

    public void setBacklightControl(boolean b) {
        mPreferences.putBoolean(KEY_BACKLIGHT, b);
    }

    public void setBacklightAuto(boolean b) {
        if (isSensor)
            mPreferences.putBoolean(KEY_BACKLIGHT_AUTO, b);
    }

    public boolean isGpuRendering() {
        if (isNavEnable())
            return true;
        // If the navigation setting is on, GPU rendering is forced on; otherwise the default is
        // true from Lollipop onwards.
        return mPreferences.getBoolean(KEY_GPU, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public int getDim() {
        return mPreferences.getInt(KEY_DIM, 0);
    }

    public int getMaxIntensity() {
        return mPreferences.getInt(KEY_INTENSITY, 40);
    }

    public int getBacklightMax() {
        // Stored as a percentage (default 50) and returned on a 0–255 scale; the Per getters
        // return the raw percentage.
        return fix100to255(mPreferences.getInt(KEY_BACKLIGHT_MAX, 50));
    }

    public int getBacklightMin() {
        return fix100to255(mPreferences.getInt(KEY_BACKLIGHT_MIN, 20));
    }

    public int getBacklightMinPer() {
        return mPreferences.getInt(KEY_BACKLIGHT_MIN, 20);
    }

    public int getBacklightMaxPer() {
        return mPreferences.getInt(KEY_BACKLIGHT_MAX, 50);
    }

    public void setBacklightMax(int value) {
        mPreferences.putInt(KEY_BACKLIGHT_MAX, value);
    }

    public void setBacklightMin(int value) {
        mPreferences.putInt(KEY_BACKLIGHT_MIN, value);
    }

    /**
     * Scales a percentage to 0–255 with rounding: 50 gives round(127.5) = 128, and 20 gives 51.
     */
    private int fix100to255(int val) {
        return Math.round((255f * val) / 100f);
    }


    public boolean isFullscreen() {
        return mPreferences.getBoolean(KEY_FULL, true);
    }

    public void setFullscreen(boolean value) {
        mPreferences.putBoolean(KEY_FULL, value);
    }

    public void setTemperature(int progress) {
        mPreferences.putInt(KEY_TEMP, progress);
        // Each of the three value setters stores first and then broadcasts, so receivers read the
        // new value.
        update(getMaxIntensity(), progress, getDim());
    }

    public void setGpuRendering(boolean value) {
        mPreferences.putBoolean(KEY_GPU, value);
    }

    public void setMaxIntensity(int progress) {
        mPreferences.putInt(KEY_INTENSITY, progress);
        update(progress, getColorTemperature(), getDim());
    }

    public void setDim(int progress) {
        mPreferences.putInt(KEY_DIM, progress);
        update(getMaxIntensity(), getColorTemperature(), progress);
    }

    private void update(int intensity, int temperature, int dim) {
        // The broadcast carries no values and is limited to this package; receivers must read the
        // values back from the store.
        context.sendBroadcast(new Intent(IActions.UPDATE_VALUES).setPackage(context.getPackageName()));
    }

    public int getColorTemperature() {
        // Defaults: temperature 1500, hue 180, intensity 40, dim 0.
        return mPreferences.getInt(KEY_TEMP, 1500);
    }

    public int getHue() {
        return mPreferences.getInt(KEY_HUE, 180);
    }

    public void setHue(int progress) {
        mPreferences.putInt(KEY_HUE, progress);
    }


    public static AppPreference getInstance() {
        return _instance;
    }

    /**
     * Only the first call creates the instance; it is built on the application context so that no
     * activity is held.
     */
    public static void init(Context context_) {
        if (_instance == null)
            _instance = new AppPreference(context_.getApplicationContext());
    }

    public static void reinit(Context context_) {
        _instance = new AppPreference(context_.getApplicationContext());
    }

    @SuppressLint("NewApi")
    private AppPreference(Context context_) {
        this.context = context_;

        // The sensor check runs once at construction, so it changes only when reinit builds a new
        // instance.
        if (((SensorManager) context_.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_LIGHT) != null) {
            isSensor = true; // sensor exists
        } else {
            isSensor = false; // no sensor
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Resources resources = context_.getResources();
            // Reads the platform's navigation bar flag when that resource exists; otherwise a
            // device with neither a permanent menu key nor a back key is taken to have an
            // on-screen bar.
            int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
            if (id > 0)
                hasNavBar = resources.getBoolean(id);
            else { // Check for keys
                boolean hasMenuKey = ViewConfiguration.get(context_).hasPermanentMenuKey();
                boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
                hasNavBar = !hasMenuKey && !hasBackKey;
            }
        } else {
            // Below Jelly Bean MR2 the device is always treated as having no navigation bar.
            hasNavBar = false;
        }

        mPreferences = new DPreference(context_, "_settings");

    }

    public void setFilter(boolean b) {
        mPreferences.putBoolean(KEY_ENABLE, b);
    }

    public boolean isEnable() {
        // Defaults to false, so the filter is off and isPaused is true until setFilter(true) is
        // stored.
        return mPreferences.getBoolean(KEY_ENABLE, false);
    }

    public void setNavigation(boolean b) {
        mPreferences.putBoolean(KEY_NAVIGATION, b);
    }

    public boolean isNavEnable() {
        // Falls back to the detected hasNavBar until a value is stored explicitly.
        return mPreferences.getBoolean(KEY_NAVIGATION, hasNavBar);
    }

    public void setQuick(boolean b) {
        mPreferences.putBoolean(KEY_QUICK, b);
    }

    public boolean isQuickEnable() {
        return mPreferences.getBoolean(KEY_QUICK, false);
    }

    public void setQuickStick(boolean b) {
        mPreferences.putBoolean(KEY_QUICK_STICK, b);
    }

    public boolean isAnimation() {
        return true;
    }

    public boolean isQuickStickEnable() {
        return mPreferences.getBoolean(KEY_QUICK_STICK, false);
    }


    public void setNotificationType(int which) {
        mPreferences.putInt(KEY_NOTIFICATION_ICON, which);
    }

    public int getNotificationType() {
        return mPreferences.getInt(KEY_NOTIFICATION_ICON, 0);
    }

    public void setTheme(int which) {
        mPreferences.putInt(KEY_THEME, which);
    }


    public int getTheme() {
        return mPreferences.getInt(KEY_THEME, 0);
    }

}
