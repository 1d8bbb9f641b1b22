/*
 * Tests how EyeCareService comes back and what it does when it may not draw over other apps. It
 * covers the boot and restart broadcasts, the repeating restart alarm armed on destroy, and the
 * permission notification posted when adding a window fails. The permission test swaps in
 * RefusingWindowManager through @Config, so that adding any window throws while ShadowSettings
 * reports no permission.
 */
package incredible.apps.bluelightfilter.eyecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import incredible.apps.bluelightfilter.eyecare.service.EyeCareService;
import incredible.apps.bluelightfilter.eyecare.util.IActions;

public class RestartAndPermissionTest extends AppTestCase {

    /** A window manager that refuses every window without the overlay permission, as the phone does. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class RefusingWindowManager extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // The permission is read on every call, so flipping ShadowSettings during a test
            // changes the outcome for the next window.
            if (!Settings.canDrawOverlays(view.getContext())) {
                throw new SecurityException("overlay not allowed");
            }
            super.addView(view, params);
        }
    }

    @Test
    public void bootAndRestartAlarmStartServiceWhichBringsBackStoredFilter() {
        // The stored filter-on setting is what the started service must restore.
        prefs().setFilter(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The boot intent is kept and later used to build the service, so the test runs on the
        // intent the receiver actually sent.
        Intent boot = shadowOf(app).getNextStartedService();
        assertEquals(EyeCareService.class.getName(), boot.getComponent().getClassName());
        app.sendBroadcast(new Intent("eyecare.action.restart.filter.pro"));
        idle();
        assertEquals(EyeCareService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Given only the boot intent, the service shows one overlay window and a notification
        // whose tap turns the filter off.
        ServiceController<EyeCareService> service = Robolectric.buildService(EyeCareService.class, boot).create().startCommand(0, 1);
        idle();
        assertEquals(1, windows().size());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().hasExtra(IActions.ACTION_FILTER_OFF));
    }

    @Test
    public void destroyWhileOnArmsRestartAlarmThatCreateCancels() {
        prefs().setQuick(true);
        startService(IActions.ACTION_FILTER_ON).destroy();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm repeats every 10000 ms and fires the restart broadcast.
        assertEquals(10000, alarm.getIntervalMs());
        assertEquals("eyecare.action.restart.filter.pro", shadowOf(alarm.operation).getSavedIntent().getAction());

        // Creating a new instance cancels the alarm, so a running service leaves none scheduled.
        Robolectric.buildService(EyeCareService.class).create();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    @Config(shadows = RefusingWindowManager.class)
    public void refusedOverlayOrButtonPostsPermissionAlertAndStops() {
        ShadowSettings.setCanDrawOverlays(false);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ServiceController<EyeCareService> filter = startService(IActions.ACTION_FILTER_ON);
        // When the overlay is refused, the service stops itself.
        assertTrue(shadowOf(filter.get()).isStoppedBySelf());
        // The alert opens SettingsActivity with the ask_permission extra, which leads to the
        // permission screen.
        Intent settings = shadowOf(shadowOf(manager).getNotification(36813).contentIntent).getSavedIntent();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.hasExtra("ask_permission"));

        // Cleared so that the next check only sees the alert posted for the quick button.
        manager.cancelAll();
        prefs().setQuick(true);
        ServiceController<EyeCareService> quick = startService(IActions.QUICK_UPDATE);
        assertTrue(shadowOf(quick.get()).isStoppedBySelf());
        assertTrue(shadowOf(manager).getNotification(36813) != null);

        // Once the permission is granted, the button shows on the next request.
        ShadowSettings.setCanDrawOverlays(true);
        // command reuses the stopped instance; with the permission granted, the button is added as
        // the only window.
        command(quick, IActions.QUICK_UPDATE);
        assertEquals(1, windows().size());
    }
}
