/*
 * Runs in the background to keep a FilterView overlay and a FloatingView toggle on screen, driven
 * by start intents, broadcasts and its own notification. onCreate builds the floating view,
 * registers a receiver for screen on/off and the IActions update actions, and cancels any pending
 * restart alarm. onStartCommand reloads AppPreference, dispatches the intent through start, and
 * puts the service in the foreground unless the notification status is 2. pause and resume flip
 * the paused preference, hide or show the filter, broadcast "filter.state.changed" and refresh the
 * notification. If the service is destroyed while unpaused with the quick toggle on, it sets an
 * alarm that keeps restarting it through EventReceiver.
 */
package incredible.apps.bluelightfilter.eyecare.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import incredible.apps.bluelightfilter.eyecare.R;
import incredible.apps.bluelightfilter.eyecare.SettingsActivity;
import incredible.apps.bluelightfilter.eyecare.util.AppPreference;
import incredible.apps.bluelightfilter.eyecare.util.IActions;
import incredible.apps.bluelightfilter.eyecare.view.FilterView;

public class EyeCareService extends Service implements IActions {

    /**
     * Null until first needed; the reset/update actions recreate it and hideFilter sets it back to
     * null.
     */
    private FilterView filter;
    /**
     * Created once in onCreate as an anonymous subclass whose toggle pauses or resumes the filter.
     */
    private FloatingView floatingView;

    private Context mContext;
    private Notification nf;
    private BroadcastReceiver receiver = new BroadcastReceiver() {

	@Override
	public void onReceive(Context context, Intent intent) {
	    if (intent == null || intent.getAction() == null) {
		return;
	    }
	    AppPreference.reinit(mContext);
	    if (intent.getAction().equals(UPDATE_NOTIFICATION_PRIORITY)) {
		updateNotificationPriority();
	    } else if (intent.getAction().equals(UPDATE_HUE)) {
		if ((floatingView != null) && floatingView.isShown()) {
		    floatingView.updateHue();
		}
	    } else if (intent.getAction().equals(UPDATE_VALUES)) {
		if ((filter != null) && filter.isShown()) {
		    // Debounces bursts of UPDATE_VALUES: each broadcast cancels the pending run, so three
		    // broadcasts 30 ms apart give one filter.update, 100 ms after the third.
		    mHandlerUV.removeCallbacks(mRunnableUV);
		    mHandlerUV.postDelayed(mRunnableUV, 100);
		}

	    } else if (intent.getAction().equals(QUICK_UPDATE)) {
		if (AppPreference.getInstance().isQuickEnable()) {
		    showFloating();
		} else {
		    if ((floatingView != null) && floatingView.isShown()) {
			floatingView.hide();
		    }
		}
	    } else if (intent.getAction().equals(RESET_UPDATE) || intent.getAction().equals(UPDATE)) {
		// Rebuilds the filter from scratch: the old view is hidden and dropped, and a new one is
		// created and shown only while not paused.
		if ((filter != null) && filter.isShown()) {
		    filter.hide();
		}
		filter = null;
		if (!AppPreference.getInstance().isPaused()) {
		    filter = new FilterView(mContext);
		    if ((filter != null) && !filter.isShown()) {
			AppPreference.getInstance().setPaused(false);
			sendBroadcast(new Intent("filter.state.changed")
				.setPackage(getPackageName()));
			filter.show(false);
		    }
		}
	    } else if (intent.getAction().equals(UPDATE_CURRENT)) {
		if ((filter != null) && filter.isShown()) {
		    filter.updateCurrent();
		}
	    } else if (intent.getAction().equals(UPDATE_FLOATING)) {
		if ((floatingView != null) && floatingView.isShown()) {
		    floatingView.update();
		}
	    } else if (AppPreference.getInstance().isQuickEnable()) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
		    showFloating();
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
		    hideFloating();
		}
	    }
	}

    };

    String myPackage = null;

    @Override
    public void onCreate() {
	super.onCreate();
	mContext = getApplicationContext();
	myPackage = getPackageName();
	AppPreference.init(mContext);
	// toggle creates the filter on first use, then pauses it if shown and resumes it otherwise.
	floatingView = new FloatingView(mContext) {

	    @Override
	    void toggle() {
		if (filter == null) {
		    filter = new FilterView(mContext);
		}
		if (filter != null) {
		    if (filter.isShown()) {
			pause();
		    } else {
			resume();
		    }
		}
	    }
	};

	// This local IntentFilter shadows the FilterView field for the rest of onCreate.
	IntentFilter filter = new IntentFilter();
	filter.addAction(Intent.ACTION_SCREEN_ON);
	filter.addAction(Intent.ACTION_SCREEN_OFF);
	filter.addAction(UPDATE_VALUES);
	filter.addAction(QUICK_UPDATE);
	filter.addAction(RESET_UPDATE);
	filter.addAction(UPDATE_CURRENT);
	filter.addAction(UPDATE);
	filter.addAction(UPDATE_FLOATING);
	filter.addAction(UPDATE_HUE);
	filter.addAction(UPDATE_NOTIFICATION_PRIORITY);
	registerReceiver(receiver, filter);
	// Clears the restart alarm an earlier onDestroy may have set, since the service is running
	// again.
	cancel();
	this.homePackage = getHomePackage();
	if (AppPreference.getInstance().isQuickEnable()) {
	    showFloating();
	}
    }

    @Override
    public IBinder onBind(Intent intent) {
	return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	AppPreference.reinit(getApplicationContext());
	start(intent, startId);
	if (AppPreference.getInstance().getNotificationStatus() != 2) {
	    // Rebuilds the foreground notification on every start, so its text and tap action match
	    // the current state.
	    this.startForeground(true);
	}
	// A sticky restart can deliver a null intent; start guards each check against that.
	return Service.START_STICKY;
    }

    /**
     * Acts only when the filter is on screen: stores paused, hides the view, restores brightness
     * if backlight control is on, then updates listeners and the notification.
     */
    public void pause() {
	if ((filter != null) && filter.isShown()) {
	    AppPreference.getInstance().setPaused(true);
	    filter.hide();
	    if (AppPreference.getInstance().isBacklightControl()) {
		FilterView.revertBrightness(getApplicationContext());
	    }
	    sendBroadcast(new Intent("filter.state.changed").setPackage(getPackageName()));
	    updateNotification(false);
	}
    }

    /**
     * Acts only when a filter exists and is hidden; the paused flag is cleared before showing.
     */
    public void resume() {
	if ((filter != null) && !filter.isShown()) {
	    AppPreference.getInstance().setPaused(false);
	    showAndCheckPermission();
	    sendBroadcast(new Intent("filter.state.changed").setPackage(getPackageName()));
	    updateNotification(true);
	}
    }

    /**
     * A SecurityException from show, such as when overlay drawing is not allowed, posts the
     * permission notification and stops the service.
     */
    private void showAndCheckPermission() {
	try {
	    filter.show();
	} catch (SecurityException e) {
	    showPermissionAlert();
	    this.stopSelf();
	}
    }

    /**
     * Checks run in order: UPDATE_CURRENT, then the notification update, then the actions that
     * need a filter, which is created here if missing.
     */
    private void start(Intent intent, int startId) {
	if ((intent != null) && intent.hasExtra(UPDATE_CURRENT)) {
	    if ((filter != null) && filter.isShown()) {
		filter.updateCurrent();
	    }
	} else if ((intent != null) && (intent.getExtras() != null)
		&& intent.hasExtra(ACTION_UPDATE_NOTIFICATION)) {
	    // Status 2 drops the foreground notification and forgets nf, so a later startForeground
	    // builds a new one; other statuses may stop the service.
	    if (AppPreference.getInstance().getNotificationStatus() == 2) {
		this.stopForeground(true);
		if (nf != null) {
		    nf = null;
		}
	    } else {
		checkNstop();
	    }
	} else {
	    if (filter == null) {
		filter = new FilterView(this);
	    }
	    if ((intent != null) && intent.hasExtra(ACTION_FILTER_ON)) {
		if ((filter != null) && !filter.isShown()) {
		    this.resume();
		}
	    } else if ((intent != null) && intent.hasExtra(ACTION_FILTER_OFF)) {
		this.pause();
		// After pausing, the service stops if nothing is left visible and the other conditions in
		// checkNstop hold.
		checkNstop();
	    } else if ((intent != null) && intent.hasExtra(QUICK_UPDATE)) {
		if (AppPreference.getInstance().isQuickEnable()) {
		    showFloating();
		} else {
		    if ((floatingView != null) && floatingView.isShown()) {
			floatingView.hide();
		    }
		    checkNstop();
		}
	    } else if (AppPreference.getInstance().isEnable()) {
		// A start that names no action (boot, the restart alarm, a sticky restart) brings back
		// the stored state.
		this.resume();
	    }
	}
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateNotificationPriority() {
	// Without a built notification this does nothing; otherwise the stored nf is reposted under
	// the foreground id 36812 with MIN or MAX priority.
	if (nf != null) {
	    boolean inv = AppPreference.getInstance().getInvisibleNotification();
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		nf.priority = inv ? Notification.PRIORITY_MIN : Notification.PRIORITY_MAX;
	    }
	    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(36812, nf);
	}
    }

    /**
     * Replaces the filter with a new view and shows it, whatever the paused flag says.
     */
    public void update() {
	if ((filter != null) && filter.isShown()) {
	    filter.hide();
	    filter = null;
	}
	filter = new FilterView(this);
	filter.show();

    }

    public void hideFilter() {
	if (filter != null) {
	    filter.hide();
	    filter = null;
	}
    }

    /**
     * Stops only when all hold: notification status is not 0, paused, quick toggle off, filter not
     * shown, floating view not shown. Paused with the quick toggle on, the service keeps running.
     */
    private void checkNstop() {
	if (AppPreference.getInstance().getNotificationStatus() != 0
		&& AppPreference.getInstance().isPaused()
		&& !AppPreference.getInstance().isQuickEnable()
		&& ((filter == null) || !filter.isShown())
		&& ((floatingView == null) || !floatingView.isShown())) {
	    this.stopSelf();
	}
    }

    @Override
    public void onDestroy() {
	// Unregisters first so no broadcast is handled while the views are being torn down.
	if (receiver != null) {
	    unregisterReceiver(receiver);
	}
	mHandlerUV.removeCallbacks(mRunnableUV);
	hideFilter();
	hideFloating();
	// Schedules the restart alarm only when the filter should still be active and the quick toggle
	// is on.
	if (!AppPreference.getInstance().isPaused() && AppPreference.getInstance().isQuickEnable()) {
	    setAlarm();
	}
	this.stopForeground(true);
	mContext = null;
	super.onDestroy();
    }

    String homePackage = null;

    /**
     * Resolves the package of the default home activity; any failure, such as no resolved
     * activity, returns null.
     */
    private String getHomePackage() {

	String packageName = null;
	try {
	    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
	    homeIntent.addCategory(Intent.CATEGORY_HOME);
	    ResolveInfo resolveInfo = getPackageManager().resolveActivity(homeIntent,
		    PackageManager.GET_META_DATA);
	    packageName = resolveInfo.activityInfo.packageName;
	} catch (Exception ignored) {
	}
	return packageName;
    }

    /**
     * Fires first one second from now, then every 10 seconds on the elapsed-realtime clock, waking
     * the device. Each firing starts the service through EventReceiver, and onCreate's cancel ends
     * the repetition.
     */
    private void setAlarm() {
	Intent intent = new Intent(this, EventReceiver.class);
	intent.setAction("eyecare.action.restart.filter.pro");
	PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
	long current = SystemClock.elapsedRealtime();
	AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
	alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000 + current, 1000 * 10, pendingIntent);

    }

    private void cancel() {
	// Builds the same intent and request code 0 as setAlarm, so AlarmManager matches and removes
	// that alarm.
	Intent intent = new Intent(this, EventReceiver.class);
	intent.setAction("eyecare.action.restart.filter.pro");
	PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
	AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
	alarm.cancel(pendingIntent);

    }

    private synchronized void showFloating() {
	try {
	    if (floatingView != null) {
		homePackage = getHomePackage();
		floatingView.addView();
	    }
	} catch (SecurityException e) {
	    showPermissionAlert();
	    this.stopSelf();
	}
    }

    @SuppressLint("NewApi")
    private void showPermissionAlert() {
	// Posts only on Android M and later, and only while overlay permission is missing. Id 36813
	// keeps it apart from the foreground notification 36812.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    if (!Settings.canDrawOverlays(mContext)) {
		NotificationCompat.Builder nb = new NotificationCompat.Builder(mContext);

		nb.setAutoCancel(true);
		nb.setContentTitle(mContext.getString(R.string.notification_permission_title));
		nb.setContentText(mContext.getString(R.string.notification_permission_msg));
		nb.setSmallIcon(android.R.drawable.stat_sys_warning);
		Intent intentAc = new Intent(this, SettingsActivity.class);
		intentAc.putExtra("ask_permission", Manifest.permission.SYSTEM_ALERT_WINDOW);
		intentAc.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntentAc = PendingIntent.getActivity(mContext, 12, intentAc,
			PendingIntent.FLAG_UPDATE_CURRENT);
		nb.setContentIntent(pendingIntentAc);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(36813,
			nb.build());
	    }
	}
    }

    private synchronized void hideFloating() {
	if ((floatingView != null) && floatingView.isShown()) {
	    floatingView.hide();
	    this.homePackage = getHomePackage();
	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	if (floatingView != null) {
	    // Recomputes the screen size after a change such as rotation, and lays the view out again
	    // if it is shown.
	    floatingView.updateScreenSize();
	    if (floatingView.isShown()) {
		floatingView.update();
	    }
	}
    }

    /**
     * Created while the service object is built, so mRunnableUV runs on that thread's looper.
     */
    private Handler mHandlerUV = new Handler();

    private Runnable mRunnableUV = new Runnable() {

	@Override
	public void run() {
	    // Posted only from the "update_values" branch after checking that filter is shown; a later
	    // reset_update or update while paused can set it to null.
	    synchronized (EyeCareService.class) {
		// Posted only from the "update_values" branch, after checking that filter is non-null and
		// shown; a reset_update or update while paused may have dropped it since.
		if (filter != null) {
		    filter.update();
		}
	    }
	}
    };

    @SuppressLint("NewApi")
    public void startForeground(boolean show) {
	RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);

	boolean isShown = filter != null ? filter.isShown() : false;
	contentView.setTextViewText(R.id.notification_default_text,
		getString(isShown ? R.string.notification_set_filter_disable
			: R.string.notification_set_filter_enable));
	Intent intent = new Intent(this, EyeCareService.class).putExtra(
		AppPreference.getInstance().isPaused() ? ACTION_FILTER_ON : ACTION_FILTER_OFF, true);
	PendingIntent pendingIntent = PendingIntent.getService(mContext, 12, intent,
		PendingIntent.FLAG_UPDATE_CURRENT);
	Intent intentAc = new Intent(this, SettingsActivity.class);
	intentAc.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	PendingIntent pendingIntentAc = PendingIntent.getActivity(mContext, 12, intentAc,
		PendingIntent.FLAG_UPDATE_CURRENT);
	contentView.setOnClickPendingIntent(R.id.notification_button_setting_default, pendingIntentAc);
	// Any exception from the builder leaves nf as it was, so the legacy path below runs only when
	// nf is still null.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	    try {

		Notification.Builder builder = new Notification.Builder(this);
		builder.setAutoCancel(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    builder.setColor(Color.RED);
		    builder.setSmallIcon(R.drawable.ic_notification);
		} else {
		    builder.setSmallIcon(R.mipmap.ic_launcher);
		}

		if (AppPreference.getInstance().getInvisibleNotification()) {
		    builder.setPriority(Notification.PRIORITY_MIN);
		} else {
		    builder.setPriority(Notification.PRIORITY_HIGH);
		}

		builder.setShowWhen(false);
		builder.setContent(contentView);
		builder.setContentIntent(pendingIntent);
		nf = builder.build();
	    } catch (Exception e) {

	    }
	}
	if (nf == null) {
	    // Legacy fallback: a notification that cannot be cleared and has the same content view and
	    // tap intent.
	    nf = new Notification(0, getString(R.string.app_name), System.currentTimeMillis());
	    nf.contentView = contentView;
	    nf.contentIntent = pendingIntent;
	    nf.icon = R.mipmap.ic_launcher;
	    nf.flags |= Notification.FLAG_NO_CLEAR;
	}

	if (nf != null) {
	    this.startForeground(36812, nf);
	}

    }

    private void updateNotification(boolean shown) {
	// Changes the text in the stored RemoteViews and what a tap asks for. Does nothing before a
	// notification has been built.
	if (nf != null) {
	    nf.contentView.setTextViewText(R.id.notification_default_text,
		    getString(shown ? R.string.notification_set_filter_disable
			    : R.string.notification_set_filter_enable));
	    // The tap action flips with the state: a shown filter offers ACTION_FILTER_OFF, a hidden
	    // one ACTION_FILTER_ON.
	    nf.contentIntent = PendingIntent.getService(mContext, 12, new Intent(this, EyeCareService.class)
		    .putExtra(shown ? ACTION_FILTER_OFF : ACTION_FILTER_ON, true), PendingIntent.FLAG_UPDATE_CURRENT);
	    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(36812, nf);
	}
    }
}
