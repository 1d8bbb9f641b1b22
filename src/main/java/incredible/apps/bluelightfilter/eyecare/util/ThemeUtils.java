/*
 * Keeps one process-wide theme index, sTheme, into a fixed array of style resources, applies it to
 * activities and offers a bottom-sheet picker for changing it. show builds a dialog holding a
 * four-column grid, and ThemeAdapter paints each cell with that style's colorPrimary, looked up
 * through fetchThemeColor. A tap saves the index to AppPreference, dismisses the sheet and calls
 * changeToTheme, which updates sTheme and relaunches the activity. The relaunched activity gets
 * the new look only if it calls onActivityCreateSetTheme, which reads sTheme and also colours the
 * status bar.
 */
package incredible.apps.bluelightfilter.eyecare.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import incredible.apps.bluelightfilter.eyecare.R;
import incredible.apps.bluelightfilter.eyecare.view.ThemeView;

public class ThemeUtils {

    /**
     * Does nothing when theme already equals sTheme. Otherwise it stores the new index and
     * replaces the activity with a fresh instance of the same class, with the transition set to
     * none, so the new instance reads the updated index as it is created.
     */
    @SuppressLint("NewApi")
    public static void changeToTheme(Activity activity, int theme) {
        if (theme != sTheme) {
            sTheme = theme;
            activity.finish();
            activity.overridePendingTransition(0, 0);
            activity.startActivity(new Intent(activity, activity.getClass()));
        }
    }

    @SuppressLint("NewApi")
    public static void restart(Activity activity){
        activity.finish();
        activity.overridePendingTransition(0, 0);
        activity.startActivity(new Intent(activity, activity.getClass()));
    }

    /**
     * Applies the selected style on top of the activity theme with force true, so its values
     * replace ones already set. The modulo keeps a too-large index in range: with 12 styles,
     * sTheme 13 selects index 1. sTheme must not be negative, because Java's remainder would then
     * be negative too. The return value is sTheme itself, not the wrapped index.
     */
    @SuppressLint("NewApi")
    public static int onActivityCreateSetTheme(Activity activity) {
        Resources.Theme theme = activity.getTheme();
        theme.applyStyle(themes[sTheme % themes.length], true);

        // setStatusBarColor exists only from Lollipop on. The bar takes colorPrimaryDark from the
        // style just applied, so this must run after applyStyle. A translucent status bar would
        // ignore the colour and let the content draw under the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(fetchPrimaryDarkColor(activity));
        }

        return sTheme;
    }

    public static int fetchPrimaryDarkColor(Activity activity) {
        // A fresh TypedValue has data 0, so no extra style is passed and the attribute is read
        // from the activity's current theme.
        TypedValue typedValue = new TypedValue();

        // It returns 0 when the theme leaves the attribute unset.
        TypedArray a = activity.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorPrimaryDark});
        int color = a.getColor(0, 0);

        // The array goes back to a shared pool here, so it is read first and not touched
        // afterwards.
        a.recycle();

        return color;
    }

    public static int fetchPrimaryColor(Activity activity) {
        TypedValue typedValue = new TypedValue();

        TypedArray a = activity.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, 0);

        a.recycle();

        return color;
    }

    /**
     * Looks up colorPrimary for the style at position without changing the activity, by reading
     * through a ContextThemeWrapper built on that style. position is used without modulo and
     * before the try, so it must lie in 0 to themes.length - 1.
     */
    public static int fetchThemeColor(Activity activity,int position) {
        TypedValue typedValue = new TypedValue();
        int color;
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(activity, themes[position]);

        try {
            TypedArray a = themeWrapper.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorPrimary});
            color = a.getColor(0, 0);
            a.recycle();

        }catch(Exception e){
            // Any failure in the lookup gives black for that cell instead of aborting the bind.
            color = Color.BLACK;
        }

        return color;
    }

    public static void show(final Activity activity) {
        final BottomSheetDialog dialog =  new BottomSheetDialog(activity);
        dialog.setCancelable(true);
        dialog.setContentView(getView(activity, dialog));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        dialog.show();
    }

    /**
     * The layout must contain a RecyclerView with id recycler; four columns give three rows for
     * the twelve styles.
     */
    @SuppressLint("InflateParams")
    private static View getView(final Activity activity, BottomSheetDialog dialog) {
        View view = activity.getLayoutInflater().inflate(R.layout.layout_theme_bottomsheet, null);
        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        GridLayoutManager mLayoutManager = new GridLayoutManager(activity, 4);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(new ThemeAdapter(activity, dialog));
        return view;
    }

    private static class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Activity activity;
        /**
         * Static, so every adapter instance shares it; the constructor resets it from sTheme each
         * time a sheet is built.
         */
        private static int themeId = 0;
        BottomSheetDialog dialog;
        private final int[] themes;

        ThemeAdapter(Activity context, BottomSheetDialog dia) {
            activity = context;
            dialog = dia;
            themeId = sTheme;
            themes = ThemeUtils.themes;
        }

        @Override
        public int getItemCount() {
            return themes.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ThemeHolder) {
                int color = fetchThemeColor(activity,position);
                ((ThemeHolder) holder).view.setColor(color);
                ((ThemeHolder) holder).view.setSelected(themeId == position);
                ((ThemeHolder) holder).view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.e("themeId",""+themeId);
                        // The choice is saved first, and the sheet is dismissed while its activity
                        // is still alive, before the relaunch finishes that activity.
                        AppPreference.getInstance().setTheme(position);
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Choosing the theme that is already active only closes the sheet, because
                        // changeToTheme skips an equal index.
                        changeToTheme(activity, position);
                        themeId = position;
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View view = activity.getLayoutInflater().inflate(R.layout.item_theme, viewGroup, false);
            return new ThemeHolder(view);
        }


        private static class ThemeHolder extends RecyclerView.ViewHolder {
            private ThemeView view;

            public ThemeHolder(View itemView) {
                super(itemView);
                view = itemView.findViewById(R.id.theme_view);
            }
        }
    }

    /**
     * Index of the active style in themes. It starts at 0, the first entry, and is public, so any
     * class can read or set it.
     */
    public static int sTheme = 0;
    private static final int THEME_DEFAULT = 0;

    /**
     * sTheme and the saved preference hold indices into this array, so changing the order changes
     * which style a stored index selects.
     */
    public static int[] themes = {R.style.Default,R.style.Bubblegum, R.style.Granite, R.style.Mantis, R.style.Mint, R.style.Ocean, R.style.SeaBlue, R.style.Sunburst,R.style.Smoke,R.style.Twilight,R.style.Tomato,R.style.Violet};


}
