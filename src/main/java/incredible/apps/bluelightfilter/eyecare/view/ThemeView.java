/*
 * Paints a filled circle inscribed in the view's measured area and overlays either an image set by
 * the caller or, while selected, a check icon shared by all instances. onMeasure stores the bounds
 * that onDraw centers everything in. The setters change the paint or the overlay drawable and call
 * postInvalidate so the change is redrawn.
 */
package incredible.apps.bluelightfilter.eyecare.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import incredible.apps.bluelightfilter.eyecare.R;

public class ThemeView extends View {
    private Paint paint;
    private Rect rect;
    private boolean selected;

    /**
     * Static, so it is loaded only by the first instance that finds it null and then reused by
     * every instance. Its bounds are set once to its intrinsic size.
     */
    private static Drawable checkDrawable;

    private Drawable secondaryDrawable;

    public ThemeView(Context context) {
        super(context);
        init();
    }

    public ThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThemeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ThemeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        if (checkDrawable == null) {
            if ((checkDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_check)) != null) // Resolve icon
            {
                checkDrawable.setBounds(new Rect(0, 0, checkDrawable.getIntrinsicWidth(), checkDrawable.getIntrinsicHeight()));
            }
        }

        rect = new Rect();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        selected = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The smaller side becomes the diameter so the circle fits both ways; for a 120x80 view
        // the diameter is 80 and the radius 40.
        int radius = rect.width() > rect.height() ? rect.height() : rect.width();
        canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), radius / 2f, paint);
        // An image set through setImageResource takes precedence, so the check icon can only
        // appear while no image has been set.
        if (secondaryDrawable != null) {
            int count = canvas.save();
            Rect rect = secondaryDrawable.getBounds();
            // Moves the origin so a drawable whose bounds start at (0,0) lands centered; with
            // centerX 60 and width 24 the shift is 48. The save and restoreToCount calls undo this
            // shift.
            canvas.translate(this.rect.centerX() - rect.width() / 2f, this.rect.centerY() - rect.height() / 2f);
            secondaryDrawable.draw(canvas);
            canvas.restoreToCount(count);
        } else {
            if (selected && checkDrawable != null) {
                int count = canvas.save();
                Rect rect = checkDrawable.getBounds();
                canvas.translate(this.rect.centerX() - rect.width() / 2f, this.rect.centerY() - rect.height() / 2f);
                checkDrawable.draw(canvas);
                canvas.restoreToCount(count);
            }
        }

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Until the first measure pass the rect is empty, so onDraw would draw a circle of radius
        // 0.
        rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    public void setImageResource(int resId) {

        secondaryDrawable = ContextCompat.getDrawable(getContext(), resId);
        // Bounds start at (0,0) with the intrinsic size so that onDraw can center the drawable
        // using only its width and height.
        secondaryDrawable.setBounds(new Rect(0, 0, secondaryDrawable.getIntrinsicWidth(), secondaryDrawable.getIntrinsicHeight()));
        postInvalidate();
    }

    public void setHue(int hue) {
        // The hue is mirrored around 180 before the filter is built; an input of 30 becomes 150.
        hue = 180 - hue;
        ColorFilter colorFilter = HueImageView.adjustHue(hue);
        paint.setColorFilter(colorFilter);
        postInvalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        postInvalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Stored in its own field, which onDraw reads to decide whether to draw the check icon.
        this.selected = selected;
        postInvalidate();
    }
}
