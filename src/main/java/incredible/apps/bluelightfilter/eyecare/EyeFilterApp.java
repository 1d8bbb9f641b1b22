/*
 * Sets up AppPreference when the process starts, then copies its stored theme into
 * ThemeUtils.sTheme.
 */
package incredible.apps.bluelightfilter.eyecare;

import android.app.Application;

import incredible.apps.bluelightfilter.eyecare.util.AppPreference;
import incredible.apps.bluelightfilter.eyecare.util.ThemeUtils;

public class EyeFilterApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppPreference.init(this);
		ThemeUtils.sTheme = AppPreference.getInstance().getTheme();
	}

}
