package com.jalnerex.LaguCintaBikinBaper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

// Colours of the player controls, taken from the theme that the activity's theme names in an attribute (R.attr.toolbar_theme)
public class ThemeUtils {
	// The resource id an attribute of the context's theme points at (a style, a colour...), 0 when it is not set
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to their end. A false result means the
		// theme does not set the attribute.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// resourceId stays 0 when the attribute holds a literal value rather than a reference, so
		// such attributes also give 0.
		return value.resourceId;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		// The wrapper's theme is the base context's theme with themeResId applied on top.
		return new ContextThemeWrapper(context, themeResId);
	}

	// The theme's foreground colour, which its controls and text are drawn in
	public static int getForegroundColor(Context themed) {
		return getAttrColor(themed, android.R.attr.colorForeground);
	}

	// The colour of a control that is off: the active colour at the theme's disabled alpha
	public static int getInactiveColor(Context themed, int activeColor) {
		TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		// Falls back to 0.5 when the theme gives no disabledAlpha. For example, an opaque colour
		// (alpha 255) at 0.5 gives round(127.5) = 128.
		float alpha = a.getFloat(0, 0.5f);
		// The array goes back to the framework's pool here, so it must not be read after this
		// line.
		a.recycle();
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}

	// The colour value of an attribute of the context's theme (the default colour of a colour list), 0 when it is not set
	public static int getAttrColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
