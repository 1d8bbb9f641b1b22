/*
 * Shows a draggable floating button in its own overlay window and keeps its image in step with the
 * filter's on/off state. addView builds the image, places it, hooks up touch and click listeners,
 * and registers a receiver for "filter.state.changed". After the first layout pass, update picks
 * the on or off image and, when quick stick is enabled, snaps the button to the nearest screen
 * edge. Drag, click and receiver all share mLayoutParam, the pause flag and the drag deltas. hide
 * removes the window and the receiver, and addView must run again before the button can reappear.
 */
package incredible.apps.bluelightfilter.eyecare.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import incredible.apps.bluelightfilter.eyecare.R;
import incredible.apps.bluelightfilter.eyecare.SettingsActivity;
import incredible.apps.bluelightfilter.eyecare.util.AppPreference;
import incredible.apps.bluelightfilter.eyecare.view.HueImageView;

/**
 * Subclasses supply toggle(), which the click listener calls after a tap; placement, dragging and
 * image choice all live here.
 */
public abstract class FloatingView {
    /**
     * The actual view to show
     */
    private HueImageView mFloatingImage;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParam;
    /**
     * the cached width and height of screen
     */
    private int width = 0, height;
    /**
     * mIsPaused is the inverse of the enable preference and picks between on and off images;
     * mShown stays false until the first post-layout update runs, and hide clears it.
     */
    private boolean
            mIsPaused = false,
            mShown = false;
    /**
     * Finger travel in pixels for the latest gesture, reset on each press; both the touch and
     * click listeners read it to tell a tap from a drag.
     */
    private int deltaY = 0, deltaX = 0;
    private Context mContext;
    /*temp click*/
    long lastPressTime;
    /**
     * Exists only between addView and hide; hide unregisters it and sets it back to null.
     */
    BroadcastReceiver mreceiver;

    public FloatingView(Context context) {
        mContext = context;

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // An overlay window sized to the image that never takes focus, so key input still goes to
        // whatever is underneath.
        mLayoutParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With top-left gravity, x and y are plain pixel offsets from the screen's top-left
        // corner, which update's edge arithmetic relies on.
        mLayoutParam.gravity = Gravity.START | Gravity.TOP;
        // The cached width and height feed both the start position and the edge snapping, so they
        // stay stale until updateScreenSize is called again.
        updateScreenSize();

    }


    /**
     * For showing the view if it hasn't shown yet
     */
    public void addView() throws SecurityException {
        // A second call while the image exists does nothing, so the window and receiver are added
        // only once per show.
        if (mWindowManager != null && mFloatingImage == null) {
            mIsPaused = !AppPreference.getInstance().isEnable();
            mFloatingImage = new HueImageView(mContext);
            mFloatingImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mFloatingImage.setImageResource(!mIsPaused ? R.drawable.image_floating_center : R.drawable.image_floating_center_off);


            float posX, posY;
            // On a 1080x1920 screen the start position is x = min(720, 930) = 720 and y = max(480,
            // 100) = 480.
            posX = Math.min((int) (width * 2 / 3f), (width - 150));
            posY = Math.max((int) (height * 1 / 4f), 100);

            mLayoutParam.x = (int) posX;
            mLayoutParam.y = (int) posY;


            try {
                mWindowManager.addView(mFloatingImage, mLayoutParam);
            } catch (RuntimeException e) {
                // Nothing was shown, so a later addView must build the view again.
                mFloatingImage = null;
                throw e;
            }

            // update once the view has been laid out
            mFloatingImage.post(new Runnable() {

                @Override
                public void run() {
                    // update() returns early until this is set, so it never sticks the view using
                    // a width or height measured before layout. A hide() before this runs leaves
                    // nothing to update.
                    if (mFloatingImage != null) {
                        mShown = true;
                        update();
                    }
                }
            });
            try {

                // allows dragging this view:
                mFloatingImage.setOnTouchListener(new View.OnTouchListener() {
                    // left top
                    private int initialX;
                    private int initialY;
                    // finger pos
                    private float initialTouchX;
                    private float initialTouchY;
                    // cache
                    private WindowManager.LayoutParams paramsF = mLayoutParam;

                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean consumed = false;
                        // DOWN records the start points, MOVE drags once the finger passes the
                        // threshold, and UP stores the final deltas for the click listener.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:

                                deltaY = 0;
                                deltaX = 0;
                                long pressTime = System.currentTimeMillis();
                                // A second press within 300 ms of the previous one opens the
                                // settings screen; NEW_TASK is needed because mContext may not be
                                // an activity.
                                if (pressTime - lastPressTime <= 300) {
                                    mContext.startActivity(new Intent(mContext, SettingsActivity.class).
                                            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                                lastPressTime = pressTime;
                                // Memorize the original position of the image
                                initialX = paramsF.x;
                                initialY = paramsF.y;

                                // Memorize the touch coordinates;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();

                                break;
                            case MotionEvent.ACTION_UP:
                                // The drag has been writing into paramsF, so this points the
                                // shared params at the dragged position before onClick calls
                                // update.
                                mLayoutParam = paramsF;
                                deltaX = ((int) (event.getRawX() - (initialTouchX)));
                                deltaY = ((int) (event.getRawY() - (initialTouchY)));
                                break;
                            case MotionEvent.ACTION_MOVE:
                                deltaX = ((int) (event.getRawX() - (initialTouchX)));
                                deltaY = ((int) (event.getRawY() - (initialTouchY)));
                                // If a drag motion is detected so the movement of the image will be followed:
                                if (Math.abs(deltaX) < 30 && Math.abs(deltaY) < 30) {
                                    consumed = true;
                                    break;
                                }
                                paramsF.x = (initialX + (int) (event.getRawX() - (initialTouchX)));
                                paramsF.y = (initialY + (int) (event.getRawY() - (initialTouchY)));

                                // The large image is shown while dragging; the next update swaps
                                // in an edge or center image.
                                mFloatingImage.setImageResource(mIsPaused ? R.drawable.image_floating_center_big_off : R.drawable.image_floating_center_big_on);

                                mWindowManager.updateViewLayout(mFloatingImage, paramsF);

                                consumed = true;
                        }
                        // DOWN and UP return false, so the view's own touch handling still sees
                        // press and release and fires onClick.
                        return consumed;
                    }
                });

                // make the floating button clickable and update it:
                mFloatingImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A release after a real drag leaves the filter state alone and only
                        // re-places the button.
                        if (Math.abs(deltaX) < 30 && Math.abs(deltaY) < 30) {
                            mIsPaused = !AppPreference.getInstance().isEnable();
                            toggle();
                        }
                        // Runs after every release, so a drag ends with the button snapped to an
                        // edge when quick stick is on.
                        update();
                    }
                });
            } catch (Exception ignored) {
            }

            mreceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction() == null)
                        return;
                    // Another component stores the new state and then sends this action; the
                    // receiver only re-reads the preference and redraws.
                    if (intent.getAction().equals("filter.state.changed")) {
                        mIsPaused = !AppPreference.getInstance().isEnable();
                        if (mFloatingImage != null) {
                            update();
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("filter.state.changed");
            // Registered on mContext, so hide must unregister it through that same context.
            mContext.registerReceiver(mreceiver, filter);
        }
    }

    /**
     * For updating value of screen size;
     */
    public void updateScreenSize() {
        if (mWindowManager != null) {
            // Display width and height in pixels at the time of the call.
            width = mWindowManager.getDefaultDisplay().getWidth();
            height = mWindowManager.getDefaultDisplay().getHeight();
        }
    }

    public void updateHue() {
        // Applies the stored hue to the current image, so it acts only between addView and hide.
        mFloatingImage.setHue(AppPreference.getInstance().getHue());
    }

    /**
     * Called from onClick after a tap, once mIsPaused has been refreshed from the preference.
     */
    abstract void toggle();

    /**
     * change the image view
     */
    public void update() {
        // Skips any call made before the first layout pass, because the image's width and height
        // are still zero then.
        if (!mShown) {
            return;
        }
        if (AppPreference.getInstance().isQuickStickEnable()) {
            // Edges are tested in order: bottom, top, right, then left. With a 1920 px screen and
            // a 150 px image, y at 1720 or more snaps to y = 1845, leaving half the image off
            // screen. Otherwise y of 0 or less sticks to the top.
            if (mLayoutParam.y + (mFloatingImage.getHeight()) >= height - 50) { // bot
                mFloatingImage.setImageResource(!mIsPaused ? R.drawable.image_floating_bottom : R.drawable.image_floating_bottom_off);
                mLayoutParam.y = height - (mFloatingImage.getHeight() / 2);
            } else if (mLayoutParam.y + (mFloatingImage.getHeight()) <= 150) { // top
                mFloatingImage.setImageResource(!mIsPaused ? R.drawable.image_floating_top : R.drawable.image_floating_top_off);
                mLayoutParam.y = 0;
            } else if (mLayoutParam.x + (mFloatingImage.getWidth()) >= width / 2) { // right
                mFloatingImage.setImageResource(!mIsPaused ? R.drawable.image_floating_right : R.drawable.image_floating_right_off);
                mLayoutParam.x = width - (mFloatingImage.getWidth() / 2);
            } else if (mLayoutParam.x + (mFloatingImage.getWidth()) <= width / 2) {// left
                mFloatingImage.setImageResource(!mIsPaused ? R.drawable.image_floating_left : R.drawable.image_floating_left_off);
                mLayoutParam.x = 0;
            }

            mWindowManager.updateViewLayout(mFloatingImage, mLayoutParam);
        } else {
            // Without quick stick the position is left where the drag put it and only the center
            // image is refreshed.
            mFloatingImage.setImageResource(!mIsPaused ? R.drawable.image_floating_center : R.drawable.image_floating_center_off);
        }
    }

    /**
     * remove the view. In order to reuse this window, we have to call {@code addView} again
     */
    public void hide() {
        if (mWindowManager == null || mFloatingImage == null)
            return;

        // Removed synchronously, so the image field can be cleared straight away and a later
        // addView starts fresh.
        mWindowManager.removeViewImmediate(mFloatingImage);
        mFloatingImage = null;
        mShown = false;

        // Only registered by addView, so the null check covers hide without a matching show.
        if (mreceiver != null)
            mContext.unregisterReceiver(mreceiver);
        mreceiver = null;
    }

    /**
     * Becomes true only after the post-layout runnable runs, not as soon as addView returns.
     */
    public boolean isShown() {
        return mShown;
    }

}
