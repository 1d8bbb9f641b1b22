/*
 * Shows an image with its colours rotated around the grey axis by a hue angle. setHue and
 * setImageResource call init, which caches the current drawable and sets canDraw. The next onDraw
 * then sets or clears a colour-matrix filter on the mutated drawable and clears the flag, so the
 * filter is rebuilt only after a change.
 */
package incredible.apps.bluelightfilter.eyecare.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HueImageView extends ImageView {
    public HueImageView(Context context) {
        super(context);
    }

    public HueImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public HueImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * True while a filter change is waiting for the next draw.
     */
    public boolean canDraw = false;
    @SuppressLint("NewApi")
    public HueImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }



    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        init();
    }

    private Drawable drawable = null;
    private float mHueValue = 0;

    /**
     * The input is mapped as 180 - hue, so 180 means no change and 0 means a half turn. init runs
     * only when the mapped value differs from the stored one, so with the initial 0, setHue(180)
     * does nothing.
     */
    public void setHue(int hue) {
        hue = 180 - hue;
        if (mHueValue != hue) {
            mHueValue = hue;
            init();
        }

    }

    public void init() {
        // The drawable is read here, so a drawable set by any other route is not filtered until
        // init runs again.
        drawable = getDrawable();
        canDraw = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (canDraw && drawable != null) {
            // mutate() keeps the filter off the state shared with other users of the resource.
            if (mHueValue == 0) {
                drawable.mutate().clearColorFilter();
            } else {
                drawable.mutate().setColorFilter(adjustHue(mHueValue));
            }
            canDraw = false;
        }

        super.onDraw(canvas);
    }

    /**
     * Builds a fresh identity matrix and applies the rotation, given in degrees, to it.
     */
    public static ColorFilter adjustHue(float value) {
        ColorMatrix cm = new ColorMatrix();

        adjustHue(cm, value);

        return new ColorMatrixColorFilter(cm);
    }

    static void adjustSaturation(ColorMatrix cm, float value) {
        value = cleanValue(value, 100);
        if (value == 0) {
            return;
        }

        // Positive values stretch harder: 100 gives x = 4, while -100 gives x = 0, which maps
        // every pixel to its luminance grey.
        float x = 1 + ((value > 0) ? 3 * value / 100 : value / 100);
        float lumR = 0.3086f;
        float lumG = 0.6094f;
        float lumB = 0.0820f;
        float[] mat = new float[]{
            lumR * (1 - x) + x, lumG * (1 - x), lumB * (1 - x), 0, 0,
            lumR * (1 - x), lumG * (1 - x) + x, lumB * (1 - x), 0, 0,
            lumR * (1 - x), lumG * (1 - x), lumB * (1 - x) + x, 0, 0,
            0, 0, 0, 1, 0,
            0, 0, 0, 0, 1};
        cm.postConcat(new ColorMatrix(mat));
    }

    private static void adjustHue(ColorMatrix cm, float value) {
        // Degrees are clamped to ±180 and turned into radians; 90 becomes π/2, giving cos about 0
        // and sin 1. A zero angle leaves cm unchanged.
        value = cleanValue(value, 180) / 180.0f * (float) Math.PI;

        if (0 != value) {
            float cosVal = (float) Math.cos(value);
            float sinVal = (float) Math.sin(value);
            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;
            // The luminance weights sum to 1, and in each row the cos and sin terms cancel for
            // equal R, G and B, so greys keep their value while colours rotate.
            float[] mat = new float[]
                    {
                            lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                            lumR + cosVal * (-lumR) + sinVal * 0.143f, lumG + cosVal * (1 - lumG) + sinVal * 0.140f, lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                            lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * lumG, lumB + cosVal * (1 - lumB) + sinVal * lumB, 0, 0,
                            0f, 0f, 0f, 1f, 0f,
                            0f, 0f, 0f, 0f, 1f
                    };
            cm.postConcat(new ColorMatrix(mat));
        }
    }

    /**
     * Clamps to [-limit, limit]; 250 with limit 180 gives 180.
     */
    protected static float cleanValue(float p_val, float p_limit) {
        return Math.min(p_limit, Math.max(-p_limit, p_val));
    }

}
