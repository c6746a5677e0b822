/*
 * Converts dp and sp to whole pixels from the display metrics, reads screen and system bar sizes,
 * and places a popup at a touch point while keeping it on screen.
 */
package app.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

public class DensityUtil {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to nearest: 10 dp at density 2.75 is 27.5, giving 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int spToPx(Context context, float sp) {
        // scaledDensity includes the user's font-size setting, so sp values grow with it.
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        return getDimen(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getDimen(context, "navigation_bar_height");
    }

    private static int getDimen(Context context, String name) {
        // Looks the name up among the platform's own dimension resources; when the platform has
        // none by that name the result is 0.
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * 弹出窗口位于触摸点, 且不超出屏幕
     *
     * @return {x, y} for showAtLocation(ref, START|TOP, x, y)
     */
    public static int[] calculatePopupOffset(Context context, View popupContent, float[] rawXY) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        popupContent.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Example: screen 1080 wide, popup 400 wide, touch at 900 gives x 680; a popup wider than
        // the screen starts at 0.
        int x = Math.max(0, Math.min((int) rawXY[0], dm.widthPixels - popupContent.getMeasuredWidth()));
        int y = (int) rawXY[1];
        // If the popup would run past the bottom it opens above the touch point instead, but not
        // above 0: height 1920, popup 500, touch at 1600 gives 1100.
        if (y + popupContent.getMeasuredHeight() > dm.heightPixels) {
            y = Math.max(0, y - popupContent.getMeasuredHeight());
        }
        return new int[]{x, y};
    }
}
