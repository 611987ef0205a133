package com.pelredor.neo.swipeback;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;

import java.lang.reflect.Method;

/**
 * Gives an activity a SwipeBackLayout: onActivityCreate (after super.onCreate) makes the window
 * transparent and the layout, onPostCreate moves the window's content into it.
 */
public class SwipeBackActivityHelper {
	/** Activity's hidden convertToTranslucent (before 30), once looked up; null if there is none. */
	private static Method convertToTranslucent;
	private static boolean convertToTranslucentLookedUp;

	private final Activity activity;
	private SwipeBackLayout swipeBackLayout;

	public SwipeBackActivityHelper(Activity activity) {
		this.activity = activity;
	}

	public void onActivityCreate() {
		activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		activity.getWindow().getDecorView().setBackground(null);
		swipeBackLayout = new SwipeBackLayout(activity);
	}

	public void onPostCreate() {
		swipeBackLayout.attachToActivity(activity);
	}

	/** Looks a view up in the swipe-back layout, which holds the whole window content. */
	public View findViewById(int id) {
		return swipeBackLayout == null ? null : swipeBackLayout.findViewById(id);
	}

	public SwipeBackLayout getSwipeBackLayout() {
		return swipeBackLayout;
	}

	/**
	 * Makes the activity's window translucent, so the activity under it shows while it is swiped
	 * away. Platforms before 30 have no public call for it: their hidden one is used (looked up on
	 * the first call), and a platform that has neither leaves the window as it is.
	 */
	public static void convertActivityToTranslucent(Activity activity) {
		if (activity == null)
			return;
		try {
			if (Build.VERSION.SDK_INT >= 30) {
				activity.setTranslucent(true);
				return;
			}
			if (!convertToTranslucentLookedUp) {
				for (Method method : Activity.class.getDeclaredMethods()) {
					if (method.getName().equals("convertToTranslucent")) {
						method.setAccessible(true);
						convertToTranslucent = method;
						break;
					}
				}
				convertToTranslucentLookedUp = true;
			}
			if (convertToTranslucent != null)
				convertToTranslucent.invoke(activity,
						new Object[convertToTranslucent.getParameterTypes().length]);
		} catch (Throwable t) {
			// The window stays opaque; the swipe still works, with a dark background.
		}
	}
}
