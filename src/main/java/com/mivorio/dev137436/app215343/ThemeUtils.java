/*
 * Static helpers that read colours and resource ids from a context's theme, plus a wrapper that
 * applies another theme. getControlColor and getAccentColor both go through getColor with an
 * appcompat attribute and a fallback.
 */
package com.mivorio.dev137436.app215343;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and theme references from the current theme.
 */
public class ThemeUtils {

    /**
     * The resource id the theme attribute points at, 0 when the theme doesn't set it.
     */
    public static int resolveAttributeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final resource, so resourceId is
        // the target id rather than another attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's colorControlNormal: the colour of controls in their normal state.
     */
    public static int getControlColor(Context context) {
        return getColor(context, android.support.v7.appcompat.R.attr.colorControlNormal, Color.BLACK);
    }

    /**
     * The theme's colorAccent, or defaultColor when the theme has none.
     */
    public static int getAccentColor(Context context, int defaultColor) {
        return getColor(context, android.support.v7.appcompat.R.attr.colorAccent, defaultColor);
    }

    static int getColor(Context context, int attr, int defaultColor) {
        // Styled against the context's own theme, so a wrapper from getThemedContext reads the
        // wrapper's theme.
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            // A colour state list (colorControlNormal often is one) gives its default colour
            return array.getColor(0, defaultColor);
        } finally {
            // The TypedArray must be recycled after use; finally does it even when getColor
            // throws.
            array.recycle();
        }
    }
}
