/*
 * Checks EyeCareService from the outside: the overlay window and the colour it draws, the
 * foreground notification, layout flags, screen brightness and whether the service stops. Each
 * test stores settings through prefs(), starts the service with an action extra and then sends
 * further commands or package broadcasts. After that it reads the window manager's views, system
 * settings or notifications. The expected overlay colour is worked out separately by expectedTint
 * and compared channel by channel.
 */
package incredible.apps.bluelightfilter.eyecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import incredible.apps.bluelightfilter.eyecare.service.EyeCareService;
import incredible.apps.bluelightfilter.eyecare.util.ColorUtil;
import incredible.apps.bluelightfilter.eyecare.util.IActions;
import incredible.apps.bluelightfilter.eyecare.view.FilterView;
import incredible.apps.bluelightfilter.eyecare.view.HueImageView;

public class FilterServiceTest extends AppTestCase {

    /**
     * Requires exactly one window whose first child is the FilterView; a second window, such as
     * the floating button, fails the size check.
     */
    private FilterView overlay() {
        assertEquals(1, windows().size());
        return (FilterView) ((ViewGroup) windows().get(0)).getChildAt(0);
    }

    /** The tint the overlay should draw: the temperature's colour at 1.5 x intensity alpha, then dim % black. */
    private static int expectedTint(int temperature, int intensity, int dim) {
        // The canvas does the alpha blending. For example, intensity 60 gives a colour alpha of
        // 90, and dim 20 gives a black layer of alpha 51 on top.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int color = ColorUtil.getColorFromTemperature(temperature);
        canvas.drawColor(Color.argb(Math.round(intensity * 1.5f), Color.red(color), Color.green(color), Color.blue(color)));
        canvas.drawColor(Color.argb(Math.round(dim * 2.55f), 0, 0, 0));
        return bitmap.getPixel(0, 0);
    }

    /**
     * Alpha, red, green and blue are each compared within a tolerance of 2, so small rounding
     * differences pass; a failure message shows the actual colour in hex.
     */
    private static void assertColor(int expected, int actual) {
        int[] shifts = {24, 16, 8, 0};
        for (int shift : shifts) {
            assertEquals(Integer.toHexString(actual), (expected >>> shift) & 0xff, (actual >>> shift) & 0xff, 2);
        }
    }

    private LayoutParams overlayParams() {
        return (LayoutParams) windows().get(0).getLayoutParams();
    }

    /**
     * Throws SettingNotFoundException if nothing has written the brightness yet.
     */
    private int brightness() throws Settings.SettingNotFoundException {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }

    private static Notification notification(ServiceController<EyeCareService> service) {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /**
     * Inflates the notification's RemoteViews into a throwaway parent so its text can be read.
     */
    private String notificationText(ServiceController<EyeCareService> service) {
        View view = notification(service).contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(R.id.notification_default_text)).getText().toString();
    }

    @Test
    public void filterOnShowsTintedOverlayAndNotification() {
        prefs().setTemperature(2000);
        prefs().setMaxIntensity(60);
        prefs().setDim(20);
        ServiceController<EyeCareService> service = startService(IActions.ACTION_FILTER_ON);

        assertColor(expectedTint(2000, 60, 20), centrePixel(overlay()));
        // The same id is used later to look the notification up in NotificationManager.
        assertEquals(36812, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.notification_set_filter_disable), notificationText(service));
        // The state-change broadcast must be the last one recorded.
        assertEquals("filter.state.changed", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void filterOffRemovesOverlayAndStopsWithNotificationStatus1() {
        // Status 1 is the notification_active choice; with it, turning the filter off also stops
        // the service.
        prefs().setNotificationStatus(1);
        ServiceController<EyeCareService> service = startService(IActions.ACTION_FILTER_ON);
        command(service, IActions.ACTION_FILTER_OFF);

        assertTrue(windows().isEmpty());
        assertTrue(prefs().isPaused());
        assertEquals(app.getString(R.string.notification_set_filter_enable), notificationText(service));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void filterOffKeepsServiceRunningWithNotificationStatus0() {
        ServiceController<EyeCareService> service = startService(IActions.ACTION_FILTER_ON);
        command(service, IActions.ACTION_FILTER_OFF);

        // The default status 0 keeps the service running after the overlay is removed.
        assertTrue(windows().isEmpty());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void liveAdjustRedrawsOverlayAfterDebounce() {
        startService(IActions.ACTION_FILTER_ON);
        FilterView overlay = overlay();
        prefs().setTemperature(4000);
        prefs().setMaxIntensity(80);
        prefs().setDim(50);

        // Before the looper advances, the overlay still shows the values it started with (1500 K,
        // intensity 40, dim 0). Only after 100 ms has the delayed redraw applied the new ones.
        assertColor(expectedTint(1500, 40, 0), centrePixel(overlay));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertColor(expectedTint(4000, 80, 50), centrePixel(overlay));
    }

    @Test
    public void resetUpdateRebuildsOverlayFromLayoutSettings() {
        prefs().setFullscreen(false);
        prefs().setNavigation(false);
        prefs().setGpuRendering(false);
        startService(IActions.ACTION_FILTER_ON);
        // With fullscreen, navigation and GPU all off, the overlay is a system alert window drawn
        // in software.
        assertEquals(LayoutParams.TYPE_SYSTEM_ALERT, overlayParams().type);
        assertEquals(View.LAYER_TYPE_SOFTWARE, overlay().getLayerType());

        prefs().setFullscreen(true);
        // After RESET_UPDATE the window has the system overlay type and FLAG_FULLSCREEN.
        send(IActions.RESET_UPDATE);
        assertEquals(LayoutParams.TYPE_SYSTEM_OVERLAY, overlayParams().type);
        assertTrue((overlayParams().flags & LayoutParams.FLAG_FULLSCREEN) != 0);

        prefs().setNavigation(true);
        // UPDATE is sent here rather than RESET_UPDATE. The expected height is the longer side of
        // the real display, so the overlay covers the screen in either orientation.
        send(IActions.UPDATE);
        Point size = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        assertTrue((overlayParams().flags & LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
        assertEquals(Math.max(size.x, size.y), overlayParams().height);
        // Covering the navigation bar forces GPU rendering on.
        assertEquals(View.LAYER_TYPE_NONE, overlay().getLayerType());
    }

    @Test
    public void resetUpdateWhilePausedBringsNoOverlayBack() {
        ServiceController<EyeCareService> service = startService(IActions.ACTION_FILTER_ON);
        command(service, IActions.ACTION_FILTER_OFF);
        // RESET_UPDATE while paused must not add an overlay back.
        send(IActions.RESET_UPDATE);

        assertTrue(windows().isEmpty());
    }

    @Test
    public void backlightFollowsRangeAndRevertsThroughBrightnessActivity() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);
        // Brightness 200 in automatic mode, with a range of 20 to 50 percent.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        prefs().setBacklightControl(true);
        prefs().setBacklightMin(20);
        prefs().setBacklightMax(50);
        ServiceController<EyeCareService> service = startService(IActions.ACTION_FILTER_ON);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        // 20% of 255 is 51. The same level goes into the window's screenBrightness as a fraction
        // in 0..1.
        assertEquals(51, brightness());
        assertEquals(51 / 255f, overlayParams().screenBrightness, 0.001f);

        prefs().setBacklightMin(10);
        send(IActions.UPDATE_CURRENT);
        // 10% of 255 is 25.5, which is stored as 26.
        assertEquals(26, brightness());
        assertEquals(26 / 255f, overlayParams().screenBrightness, 0.001f);

        command(service, IActions.ACTION_FILTER_OFF);
        // Turning the filter off writes 128, not the 200 seen before start, and starts
        // BrightnessActivity with that level.
        assertEquals(128, brightness());
        Intent revert = shadowOf(app).getNextStartedActivity();
        assertEquals(BrightnessActivity.class.getName(), revert.getComponent().getClassName());
        ActivityController<BrightnessActivity> activity = Robolectric.buildActivity(BrightnessActivity.class, revert).setup();
        // The activity applies the level to its own window and finishes only once a second has
        // passed.
        assertEquals(128 / 255f, activity.get().getWindow().getAttributes().screenBrightness, 0.001f);
        assertFalse(activity.get().isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void updateCurrentWithBacklightOffRevertsToMaximum() throws Exception {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        startService(IActions.ACTION_FILTER_ON);
        send(IActions.UPDATE_CURRENT);

        assertEquals(128, brightness());
        // With backlight control off, UPDATE_CURRENT still writes 128 and passes 128/255 in the
        // "brightness value" extra.
        assertEquals(128 / 255f, shadowOf(app).getNextStartedActivity().getFloatExtra("brightness value", 0), 0.001f);
    }

    @Test
    public void brightnessActivityWithoutValueFinishesAtOnce() {
        // Built without an intent, the activity has no level and finishes as soon as its posted
        // work runs.
        ActivityController<BrightnessActivity> activity = Robolectric.buildActivity(BrightnessActivity.class).setup();
        idle();
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void notificationToggleFollowsStateAndSettingsButtonOpensSettings() throws Exception {
        prefs().setQuick(true);
        ServiceController<EyeCareService> service = startService(IActions.ACTION_FILTER_ON);
        // While the filter is on, the notification's tap intent carries the off extra.
        assertTrue(shadowOf(notification(service).contentIntent).getSavedIntent().hasExtra(IActions.ACTION_FILTER_OFF));
        View view = notification(service).contentView.apply(app, new FrameLayout(app));
        view.findViewById(R.id.notification_button_setting_default).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Switched off with the floating button, a tap on the notification switches it on again.
        for (View window : windows()) {
            if (window instanceof HueImageView) {
                // A click on the floating button turns the filter off, which leaves only the
                // button window.
                window.performClick();
            }
        }
        idle();
        assertEquals(1, windows().size());
        // In Robolectric, sending the PendingIntent only records a service start, so the recorded
        // intent is delivered by hand as start id 3.
        notification(service).contentIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        idle();
        assertEquals(2, windows().size());

        command(service, IActions.ACTION_FILTER_OFF);
        // Once the filter is off, the tap intent carries the on extra instead.
        assertTrue(shadowOf(notification(service).contentIntent).getSavedIntent().hasExtra(IActions.ACTION_FILTER_ON));
    }

    @Test
    public void notificationStatus2TakesServiceOutOfForeground() {
        ServiceController<EyeCareService> service = startService(IActions.ACTION_FILTER_ON);
        // Status 2 is the none choice.
        prefs().setNotificationStatus(2);
        command(service, IActions.ACTION_UPDATE_NOTIFICATION);

        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void notificationPriorityFollowsHiddenIconSetting() {
        startService(IActions.ACTION_FILTER_ON);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        prefs().setInvisibleNotification(true);
        send(IActions.UPDATE_NOTIFICATION_PRIORITY);
        // A hidden icon gives minimum priority and a shown icon gives maximum; both are read back
        // by id from the manager.
        assertEquals(Notification.PRIORITY_MIN, shadowOf(manager).getNotification(36812).priority);

        prefs().setInvisibleNotification(false);
        send(IActions.UPDATE_NOTIFICATION_PRIORITY);
        assertEquals(Notification.PRIORITY_MAX, shadowOf(manager).getNotification(36812).priority);
    }
}
