/*
 * Draws a translucent tint over the whole screen from a system overlay window and can also drive
 * the system backlight. The view sits inside a FrameLayout that show adds to the WindowManager and
 * hide removes, and shown records whether that window is attached. init picks the window type,
 * flags and size from AppPreference, updateLp rebuilds them and setupLayoutParams sizes them,
 * while refreshView and the update methods push new params or redraw. onDraw turns temperature,
 * maxIntensity, dim and state into colours, and the brightness methods use the same state to scale
 * the backlight between saved limits. Several methods lock on the view itself; Java monitors are
 * reentrant, so the nested locks through refreshView and isShown do not block.
 */
package incredible.apps.bluelightfilter.eyecare.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

import incredible.apps.bluelightfilter.eyecare.BrightnessActivity;
import incredible.apps.bluelightfilter.eyecare.R;
import incredible.apps.bluelightfilter.eyecare.util.AppPreference;
import incredible.apps.bluelightfilter.eyecare.util.ColorUtil;

public class FilterView extends View {

    /**
     * Scale for state: state / MAX_STATE is the fraction used for both tint strength and
     * backlight, so 100 means full effect.
     */
    private static final int MAX_STATE = 100;

    /**
     * init and updateLp replace this object outright and setupLayoutParams sizes it; it also
     * carries the screenBrightness that updateLocalCurrent sets.
     */
    private WindowManager.LayoutParams mLayoutParams;
    /**
     * Stays null until the first show; hide and refreshView only use it while shown is true, and
     * show sets shown only after obtaining it.
     */
    private WindowManager windowManager;

    private int temperature;

    private boolean shown;

    /**
     * Multiplied by 1.5 into the tint alpha, so values up to 170 keep that alpha within 0 to 255.
     */
    private int maxIntensity;
    /**
     * Percentage of black layered over the tint: 100 gives alpha 255 at full state, and 0 skips
     * the layer.
     */
    private int dim=0;

    /**
     * The state of filter between [0, 100]
     */
    private int state;

    private Animation animation;
    private Paint paint;
    private FrameLayout frameLayout ;
    private boolean fullScreen;

    private boolean dimBehind = false;
    final int TYPE_OVERLAY = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
    final int TYPE_ALERT = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    /**
     * TYPE_ALERT here marks the non-full-screen alert layout, whose params updateLp leaves
     * untouched.
     */
    private int myType = TYPE_OVERLAY;

    /**
     * The temperature and intensity set here are defaults that init overwrites from preferences;
     * state starts at MAX_STATE, so the filter shows at full strength.
     */
    public FilterView(Context context) {
        super(context);

        maxIntensity = AppPreference.getInstance().getMaxIntensity();
        paint = new Paint();
        shown = false;
        state = MAX_STATE;
        temperature = 1500;

        fullScreen = false;
        frameLayout = new FrameLayout(context);

        init();

        // With GPU rendering turned off in preferences, the view asks for a software layer through
        // reflection; any failure is ignored and the default layer stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !AppPreference.getInstance().isGpuRendering()) {
            // software layer, set through reflection
            try {
                Method setLayerType = View.class.getMethod("setLayerType", int.class, Paint.class);
                setLayerType.invoke(this, new Object[]{View.LAYER_TYPE_SOFTWARE, null});
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Chooses one of three window layouts from preferences, and only the second sets myType to
     * TYPE_ALERT.
     */
    private void init() {

        animation = AnimationUtils.loadAnimation(getContext(), R.anim.filter_slide_right);
        dimBehind = AppPreference.getInstance().isNavEnable();
        fullScreen = AppPreference.getInstance().isFullscreen();
        if(dimBehind){
            // This constructor leaves width and height at match-parent; LAYOUT_NO_LIMITS lets
            // setupLayoutParams give the window an explicit height that reaches past the screen
            // edges to cover the bars.
            mLayoutParams = new WindowManager.LayoutParams(
                    TYPE_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT
            );
        }else{
            if(!fullScreen) {
                myType = TYPE_ALERT;
                // A full-size alert window that neither takes focus nor receives touches, so input
                // passes through to the apps below.
                mLayoutParams = new WindowManager.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT
                );
            }else{
                // Same size and input flags as the alert layout, but with the overlay type and
                // FLAG_FULLSCREEN.
                mLayoutParams = new WindowManager.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT,
                        TYPE_OVERLAY,
                        LayoutParams.FLAG_NOT_FOCUSABLE |
                                LayoutParams.FLAG_NOT_TOUCHABLE |
                                LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                LayoutParams.FLAG_FULLSCREEN,
                        PixelFormat.TRANSLUCENT
                );
            }
        }
        Log.e("TYPE",""+myType);
        maxIntensity = AppPreference.getInstance().getMaxIntensity();
        // The saved temperature replaces the constructor's 1500.
        temperature = AppPreference.getInstance().getColorTemperature();


    }

    /**
     * Acts only while the overlay is attached. For non-alert windows it re-reads the navigation
     * preference, rebuilds params with either the bar-covering flags or the full-screen overlay
     * layout, and re-sizes them before refreshView pushes them. Alert windows keep their params
     * and are only refreshed. Exceptions are swallowed.
     */
    public void updateLp() {


        synchronized (this) {

            try {
                if(isShown()) {


                    if(myType != TYPE_ALERT){
                        dimBehind = AppPreference.getInstance().isNavEnable();
                        if(dimBehind){
                            mLayoutParams = new WindowManager.LayoutParams(
                                            TYPE_OVERLAY,
                                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                            WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                                            PixelFormat.TRANSLUCENT
                            );
                        }else{
                            mLayoutParams = new WindowManager.LayoutParams(
                                    LayoutParams.MATCH_PARENT,
                                    LayoutParams.MATCH_PARENT,
                                    TYPE_OVERLAY,
                                    LayoutParams.FLAG_NOT_FOCUSABLE |
                                            LayoutParams.FLAG_NOT_TOUCHABLE |
                                            LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                            LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                            LayoutParams.FLAG_FULLSCREEN,
                                    PixelFormat.TRANSLUCENT
                            );
                        }


                        setupLayoutParams();
                    }
                    refreshView();
                }
            }catch(Exception e){

            }
        }
    }

    /**
     * Converts a 0 to 255 level into the 0 to 1 fraction passed to BrightnessActivity; 128 gives
     * about 0.502. NEW_TASK is required because context may not be an activity.
     */
    public static void applyBrightness(Context context, int brightness)
    {
        Intent intent = new Intent(context, BrightnessActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("brightness value", brightness/255.0f);
        context.startActivity(intent);
    }

    /**
     * Puts the backlight back to the mode and level stored in preferences. The mode is switched
     * only when the current and saved modes differ. In manual mode the saved maximum is written
     * and passed to applyBrightness only if the current level differs. If either setting is
     * missing, the exception ends the method and the remaining steps are skipped.
     */
    public static void revertBrightness(Context context){
        try {
            boolean isBacklightAuto = AppPreference.getInstance().isBacklightAuto();
            int bright = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            boolean currentIsAuto = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;

            if (!currentIsAuto && isBacklightAuto) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            }
            if (!isBacklightAuto && currentIsAuto) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
            if (!isBacklightAuto) {
                int backlightMax = AppPreference.getInstance().getBacklightMax();
                if (bright != backlightMax) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, backlightMax);
                    applyBrightness(context, backlightMax);
                }
            }
        } catch (Settings.SettingNotFoundException e) {
        }
    }

    /**
     * Looks up the platform dimension by name; an id of 0 means the device defines none, and the
     * height counts as 0.
     */
    public int getNavigationBarHeight() {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height","dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public int getState() {
        synchronized (this) {
            return state;
        }
    }

    /**
     * Same lookup for the status bar, giving 0 when it is undefined.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Does nothing when not shown. The view leaves its host before the host leaves the window
     * manager, and clearing shown lets a later show add both again.
     */
    public void hide() {

        synchronized (this) {
            if (shown) {
                frameLayout.removeAllViews();
                windowManager.removeView(frameLayout);
                shown = false;
            }
        }
    }

    /**
     * Overrides View.isShown with a different meaning: it reports whether the overlay window is
     * attached, not whether the view is visible in a hierarchy.
     */
    public boolean isShown() {
        synchronized (this) {
            return shown;
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * A state of 0 draws nothing. Otherwise the tint alpha is round(state / 100 * maxIntensity *
     * 1.5), applied to the colour ColorUtil derives from temperature; with state 100 and
     * maxIntensity 80 the alpha is 120.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.state == 0) {
            canvas.drawColor(Color.argb(0,0,0,0));
        } else {
            int alpha = Math.round(((float) this.state / MAX_STATE) * this.maxIntensity * 1.50f);
            int color = ColorUtil.getColorFromTemperature(this.temperature);

            canvas.drawColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
            if(this.dim>0){
                // The dim alpha also scales with state: dim 40 at state 100 gives round(0.4 * 255)
                // = 102 of black drawn over the tint.
                paint.setColor(Color.argb(Math.round(((this.dim / 100f) * 255) * ((float) this.state / MAX_STATE)), 0, 0, 0));
                canvas.drawRect(0,0, this.getWidth(), this.getHeight(), paint);
            }
        }
    }

    /**
     * Pushes the current params to the attached host window and redraws. It does nothing when not
     * shown, and failures from the window manager are swallowed.
     */
    public void refreshView(){
        synchronized (this) {
            try {
                if (isShown()) {
                    windowManager.updateViewLayout(frameLayout, mLayoutParams);
                    invalidate();
                    refreshDrawableState();
                }
            }catch(Exception e){

            }
        }
    }

    /**
     * With dimBehind, the window is a square-ish band as tall as the longest display side, so it
     * covers the screen in either orientation. From M on, the real display size already includes
     * the bars. Before M, bar heights are added and the window is shifted up by the status bar.
     * For example, 1920 + 144 + 72 = 2136 with y = -72.
     */
    @SuppressLint("NewApi")
    public void setupLayoutParams() {
        if (dimBehind) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

                int realHeight = windowManager.getDefaultDisplay().getHeight();
                int realWidth = windowManager.getDefaultDisplay().getWidth();

                // Inside this branch the JELLY_BEAN_MR1 check always passes, so this value, which
                // includes the bars, is always replaced by the larger side of the real display
                // size.
                int maxSize = Math.max(realHeight,realWidth)+getNavigationBarHeight() + getStatusBarHeight();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Point realSize = new Point();
                    windowManager.getDefaultDisplay().getRealSize(realSize);
                    // If the real size comes back empty, the getHeight and getWidth values stand.
                    if(realSize.x>0 && realSize.y>0){
                        realHeight = realSize.y;
                        realWidth = realSize.x;
                    }
                    maxSize = Math.max(realHeight, realWidth);

                }

                mLayoutParams.width = LayoutParams.MATCH_PARENT;
                mLayoutParams.height = maxSize;
                mLayoutParams.x = 0;
                mLayoutParams.y = 0;
            } else {
                mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                int realHeight = windowManager.getDefaultDisplay().getHeight();
                int realWidth = windowManager.getDefaultDisplay().getWidth();
                mLayoutParams.width = LayoutParams.MATCH_PARENT;
                mLayoutParams.height = Math.max(realHeight,realWidth) + getNavigationBarHeight() + getStatusBarHeight();
                mLayoutParams.x = 0;
                mLayoutParams.y = -getStatusBarHeight();
            }
        } else {
            // Without dimBehind the window just fills the screen, whichever layout init chose.
            mLayoutParams.width = LayoutParams.MATCH_PARENT;
            mLayoutParams.height = LayoutParams.MATCH_PARENT;
        }
    }

    public void show() {
        // Whether the first show animates follows the saved preference.
        show(AppPreference.getInstance().isAnimation());
    }

    /**
     * Does nothing when already shown. Otherwise it refreshes preferences, sizes the params and
     * lets updateLocalCurrent set the backlight and possibly screenBrightness on those params.
     * Only then does it add the host, so the window is created with its final size and brightness.
     * shown is set last.
     */
    public void show(boolean preferredAnimation) {
        synchronized (this) {
            if (!shown) {
                dimBehind = AppPreference.getInstance().isNavEnable();

                // The window manager comes from the application context, so the overlay does not
                // depend on an activity's window.
                windowManager = (WindowManager) super.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                this.maxIntensity = AppPreference.getInstance().getMaxIntensity();
                this.dim = AppPreference.getInstance().getDim();
                setupLayoutParams();

                this.updateLocalCurrent();

                // Clearing the host first keeps this view from being added to it twice.
                frameLayout.removeAllViews();
                frameLayout.addView(this);
                windowManager.addView(frameLayout, mLayoutParams);
                this.invalidate();
                if (preferredAnimation) {
                    this.startAnimation(animation);
                }
                shown = true;
            }
        }
    }

    /**
     * Applies the values passed in without saving them and redraws; window params and backlight
     * stay as they are.
     */
    public void update(int maxIntensity, int temperature, int dim) {
        synchronized (this) {
            this.maxIntensity = maxIntensity;
            AppPreference.getInstance().getBacklightMax();
            this.temperature = temperature;
            this.dim = dim;
            this.invalidate();
        }
    }

    /**
     * Re-initialises AppPreference with this view's context, then reloads the three drawing values
     * and redraws; window params and backlight are not touched.
     */
    public void update() {
        synchronized (this) {

            AppPreference.init(this.getContext());
            this.maxIntensity = AppPreference.getInstance().getMaxIntensity();



            this.temperature = AppPreference.getInstance().getColorTemperature();
            this.dim = AppPreference.getInstance().getDim();

            this.invalidate();
        }
    }

    /**
     * When backlight control is on, this forces manual mode and computes max - round((max - min) *
     * state / 100). With max 200, min 40 and state 100 the result is 40, and state 50 gives 120.
     * The new level is written only when it differs from the current one, and it is also set as
     * screenBrightness on the params, which the caller must push to the window. Writing these
     * settings needs permission; any exception is printed and the remaining steps are skipped.
     */
    public void updateLocalCurrent() {

        //update backlight
        boolean isBacklight = AppPreference.getInstance().isBacklightControl();
        if (!isBacklight) {
            this.invalidate();
        } else {
            try {
                int max = AppPreference.getInstance().getBacklightMax();
                int min = AppPreference.getInstance().getBacklightMin();
                int old = Settings.System.getInt(this.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                int automode = Settings.System.getInt(this.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                if (automode != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                    Settings.System.putInt(this.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                }
                int newBrightness = (int) (max - Math.round((max - min) * this.state / (double) MAX_STATE));
                Log.e("Brightness:" + automode,"old:"+old+" new"+newBrightness);
                if(newBrightness != old){
                        Settings.System.putInt(this.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, newBrightness);
                        mLayoutParams.screenBrightness = newBrightness / 255f;
                }else {
                    this.invalidate();

                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads the drawing values and recalculates the backlight, then always pushes the params, so
     * a new screenBrightness reaches the window. It does nothing when not shown.
     */
    public void updateCurrent2(){
        if (isShown()) {
            this.temperature = AppPreference.getInstance().getColorTemperature();
            this.dim = AppPreference.getInstance().getDim();
            this.maxIntensity = AppPreference.getInstance().getMaxIntensity();

            this.updateLocalCurrent();

            this.invalidate();
            windowManager.updateViewLayout(frameLayout, mLayoutParams);
        }

    }

    /**
     * Works like updateCurrent2 but differs in two ways. With backlight control off, it restores
     * the saved backlight through revertBrightness. With control on, it pushes params only when
     * the level changed.
     */
    public void updateCurrent() {
        if (isShown()) {
            this.temperature = AppPreference.getInstance().getColorTemperature();
            this.dim = AppPreference.getInstance().getDim();
            this.maxIntensity = AppPreference.getInstance().getMaxIntensity();

            //update backlight
            boolean isBacklight = AppPreference.getInstance().isBacklightControl();
            if (!isBacklight) {
                this.invalidate();
                revertBrightness(this.getContext());
            } else {
                try {
                    int max = AppPreference.getInstance().getBacklightMax();
                    int min = AppPreference.getInstance().getBacklightMin();
                    int old = Settings.System.getInt(this.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                    int automode = Settings.System.getInt(this.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                    if (automode != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                        Settings.System.putInt(this.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    }
                    int newBrightness = (int) (max - Math.round((max - min) * this.state / (double) MAX_STATE));


                        Log.e("Brightness:" + automode,"old:"+old+" new"+newBrightness);
                        if (newBrightness != old) {
                                Settings.System.putInt(this.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, newBrightness);

                                mLayoutParams.screenBrightness = newBrightness / 255f;
                                windowManager.updateViewLayout(frameLayout, mLayoutParams);
                        } else {
                            this.invalidate();
                        }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
