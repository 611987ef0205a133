package com.pelredor.neo.utils;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Meizu's SmartBar: the bar of Flyme devices that holds the back button and the action items.
 */
public class SmartBarUtils {

	/** Whether the device has a SmartBar; Flyme tells it through android.os.Build.hasSmartBar(). */
	public static boolean hasSmartBar() {
		try {
			Method m = Build.class.getMethod("hasSmartBar");
			return ((Boolean) m.invoke(null)).booleanValue();
		} catch (Exception e) {
			// not a Flyme device
			return false;
		}
	}

	/**
	 * Shows the icon as the back button: in the SmartBar through Flyme's
	 * ActionBar.setBackButtonDrawable, elsewhere as the action bar's up indicator.
	 */
	public static void setBackIcon(ActionBar actionBar, IconDrawable backIcon) {
		if (actionBar == null)
			return;
		try {
			Method m = actionBar.getClass().getMethod("setBackButtonDrawable", Drawable.class);
			m.invoke(actionBar, backIcon);
			return;
		} catch (Exception e) {
			// not a Flyme action bar
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			actionBar.setHomeAsUpIndicator(backIcon);
	}
}
