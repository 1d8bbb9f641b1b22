/*
 * Base class for the Robolectric tests. Each test gets the application, then drives EyeCareService
 * through the same intents and broadcasts the app uses. startService builds and starts the service
 * with one boolean extra, command sends a later extra to that same instance, and send broadcasts
 * an action inside the package. Each of these then runs the main looper, so queued work is done
 * before the assertions. windows() and centrePixel() read what the service put on screen.
 */
package incredible.apps.bluelightfilter.eyecare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.List;

import incredible.apps.bluelightfilter.eyecare.service.EyeCareService;
import incredible.apps.bluelightfilter.eyecare.util.AppPreference;

/** Starts each test as a new process would: the settings singleton unset, then the app's onCreate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {

    protected Application app;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static field by reflection makes getInstance build a new object from
        // storage instead of keeping the previous test's one. The name must match the field
        // declared in AppPreference.
        Field instance = AppPreference.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.onCreate();
    }

    protected static AppPreference prefs() {
        return AppPreference.getInstance();
    }

    /**
     * Runs every main-looper task that is due now; delayed tasks still wait for their time.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * create() runs before the first command, as on a real start, and the first command uses start
     * id 1.
     */
    protected ServiceController<EyeCareService> startService(String extra) {
        ServiceController<EyeCareService> service = Robolectric.buildService(EyeCareService.class,
                new Intent(app, EyeCareService.class).putExtra(extra, true)).create().startCommand(0, 1);
        idle();
        return service;
    }

    protected static void command(ServiceController<EyeCareService> service, String extra) {
        // withIntent swaps the intent on the existing instance, so the service keeps its state
        // between commands; later commands use start id 2.
        service.withIntent(new Intent().putExtra(extra, true)).startCommand(0, 2);
        idle();
    }

    protected void send(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        idle();
    }

    /** The views added to the window manager: overlays and the floating button. */
    protected List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * The view must already be laid out, because createBitmap throws on a zero width or height.
     * The colour read back is what the view actually draws.
     */
    protected static int centrePixel(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }
}
