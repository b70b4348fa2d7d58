package com.jalsaro.sholawatwafiqazizahoffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colors and resources from the current theme.
 */
public class ThemeUtils {

    /**
     * The color the theme gives the attribute, or 0 when unset.
     */
    public static int resolveColor(Context context, int attr) {
        // Read through the context's theme. The array goes back to the pool on recycle, so the
        // color is copied out first.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return (color);
    }

    /**
     * The resource id the theme gives the attribute, or 0 when unset.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references. resourceId is 0 when the attribute holds a literal value, not a
        // resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return (value.resourceId);
        }
        return (0);
    }

    /**
     * The colorPrimary of the given theme applied over the context's theme.
     */
    public static int getThemeColor(Context context, int themeResId) {
        // A fresh theme, so applyStyle leaves the context's own theme unchanged.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force=true lets the style override values the base theme already sets.
        theme.applyStyle(themeResId, true);

        TypedArray a = theme.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, 0);
        a.recycle();
        return (color);
    }

    /**
     * Black or white, whichever reads better on the color.
     */
    public static int getContrastColor(int color) {
        // Luminance runs from 0 to 1. White (1.0) gets black; pure red (about 0.21) gets white.
        return ((ColorUtils.calculateLuminance(color) > 0.5) ? Color.BLACK : Color.WHITE);
    }

    /**
     * The normal color softened toward the color, for things that are off.
     */
    public static int getTintColor(int color, int normalColor) {
        // Halfway between the two colors, alpha included. White and black give 0xFF7F7F7F.
        return (ColorUtils.blendARGB(normalColor, color, 0.5f));
    }
}
