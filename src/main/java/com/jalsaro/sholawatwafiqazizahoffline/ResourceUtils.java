package com.jalsaro.sholawatwafiqazizahoffline;

import android.content.Context;

/**
 * The app's label and accent color.
 */
public class ResourceUtils {

    public static int getAccentColor(Context context) {
        // Resolved from the context's theme; 0 when the theme sets no accent color.
        return (ThemeUtils.resolveColor(context, R.attr.colorAccent));
    }

    /**
     * The app's label. The accent color is not used by the plain label.
     */
    public static String getLabel(Context context, int accentColor) {
        // loadLabel gives the package name when the app has no label.
        return (context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
    }
}
