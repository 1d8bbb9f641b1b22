/*
 * Starts EyeCareService for two broadcasts: after boot, with the "BootCompleted" extra, and on the
 * restart action, with the "start" extra. Both actions can match in one onReceive call, since the
 * checks are independent.
 */
package incredible.apps.bluelightfilter.eyecare.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EventReceiver extends BroadcastReceiver {

	private void onRestart(Context c) {
		Intent i = new Intent(c, EyeCareService.class);
		i.putExtra("BootCompleted", true);
		c.startService(i);
	}

	private void onFilter(Context pContext) {
		Intent i = new Intent(pContext, EyeCareService.class);
		i.putExtra("start", true);
		pContext.startService(i);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// getAction is compared to constants by calling equals on it.
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			onRestart(context);
		}
		// This is the action that EyeCareService.setAlarm schedules to repeat after the service
		// is destroyed.
		if (action.equals("eyecare.action.restart.filter.pro")) {
			onFilter(context);
		}

	}

}
