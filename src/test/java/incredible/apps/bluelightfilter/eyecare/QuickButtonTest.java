/*
 * Drives the floating quick button that EyeCareService adds as a HueImageView window: taps, a
 * double press, drags, the hue tint, and when the button is shown or removed. Touches go straight
 * to dispatchTouchEvent with chosen coordinates. The image the button shows is identified by the
 * resource id its drawable was created from. button() and overlayShown() search all window views,
 * so they work whether the overlay and button are present alone or together.
 */
package incredible.apps.bluelightfilter.eyecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import incredible.apps.bluelightfilter.eyecare.service.EyeCareService;
import incredible.apps.bluelightfilter.eyecare.util.IActions;
import incredible.apps.bluelightfilter.eyecare.view.FilterView;
import incredible.apps.bluelightfilter.eyecare.view.HueImageView;

public class QuickButtonTest extends AppTestCase {

    /**
     * Returns null when no button window exists.
     */
    private HueImageView button() {
        for (View view : windows()) {
            if (view instanceof HueImageView) {
                return (HueImageView) view;
            }
        }
        return null;
    }

    private static int image(HueImageView button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static void touch(View view, int action, float x, float y) {
        // Both the down time and the event time are 0; the looper is run after each event so its
        // effects are visible.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    private boolean overlayShown() {
        for (View view : windows()) {
            if (view instanceof android.view.ViewGroup && ((android.view.ViewGroup) view).getChildAt(0) instanceof FilterView) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tapTogglesFilterAndIconFollows() {
        prefs().setQuick(true);
        startService(IActions.QUICK_UPDATE);
        HueImageView button = button();
        // With the filter off, the centred button shows the off image.
        assertEquals(R.drawable.image_floating_center_off, image(button));

        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(prefs().isEnable());
        assertTrue(overlayShown());
        assertEquals(R.drawable.image_floating_center, image(button));
        // A single tap must not open settings.
        assertNull(shadowOf(app).getNextStartedActivity());

        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        assertFalse(prefs().isEnable());
        assertFalse(overlayShown());
        assertEquals(R.drawable.image_floating_center_off, image(button));
    }

    @Test
    public void twoPressesWithin300msOpenSettings() {
        prefs().setQuick(true);
        startService(IActions.QUICK_UPDATE);
        touch(button(), MotionEvent.ACTION_DOWN, 10, 10);
        touch(button(), MotionEvent.ACTION_DOWN, 10, 10);

        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dragMovesButtonAndSticksToNearestEdge() {
        prefs().setQuick(true);
        prefs().setQuickStick(true);
        startService(IActions.QUICK_UPDATE);
        HueImageView button = button();
        LayoutParams params = (LayoutParams) button.getLayoutParams();
        // With sticking on, the button starts at the right edge, as the right-side image shows.
        assertEquals(R.drawable.image_floating_right_off, image(button));
        int x = params.x;
        int y = params.y;

        // Down at (260, 200) then a move to (10, 240) is a shift of -250 in x and +40 in y, and
        // the window params follow by the same amounts while the button shows the big centre
        // image.
        touch(button, MotionEvent.ACTION_DOWN, 260, 200);
        touch(button, MotionEvent.ACTION_MOVE, 10, 240);
        assertEquals(x - 250, params.x);
        assertEquals(y + 40, params.y);
        assertEquals(R.drawable.image_floating_center_big_off, image(button));

        // On release with sticking on, x snaps to 0, the left edge, and the image becomes the
        // left-side one. A drag leaves the filter off.
        touch(button, MotionEvent.ACTION_UP, 10, 240);
        assertEquals(0, params.x);
        assertEquals(R.drawable.image_floating_left_off, image(button));
        assertFalse(prefs().isEnable());
    }

    @Test
    public void updateHueTintsButton() {
        prefs().setQuick(true);
        // Started with the filter on, so both windows exist; button() still finds the button among
        // them.
        startService(IActions.ACTION_FILTER_ON);
        int plain = centrePixel(button());
        prefs().setHue(90);
        send(IActions.UPDATE_HUE);

        assertNotEquals(plain, centrePixel(button()));
    }

    @Test
    public void quickSettingAndScreenEventsShowAndHideButton() {
        // Quick is off at start, so no button is added.
        ServiceController<EyeCareService> service = startService(IActions.QUICK_UPDATE);
        assertNull(button());
        prefs().setQuick(true);
        send(IActions.QUICK_UPDATE);
        assertNotNull(button());

        // Screen off removes the button and screen on adds it again; these system broadcasts are
        // not limited to the package.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(button());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertNotNull(button());

        prefs().setQuick(false);
        // With quick off, the filter off and status 1, the service has nothing to show and stops
        // itself.
        prefs().setNotificationStatus(1);
        command(service, IActions.QUICK_UPDATE);
        assertNull(button());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
