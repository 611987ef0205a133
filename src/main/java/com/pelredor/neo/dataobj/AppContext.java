package com.pelredor.neo.dataobj;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelredor.neo.utils.Utils;

/**
 * The one Application object under the name that the older code casts to. App and MyApp extend
 * it, and the manifest names MyApp. It keeps the preferences: each value is stored in the default
 * SharedPreferences under the text of a string resource, so the preference screens share them.
 * It also starts the older helpers.
 */
public class AppContext extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// The older helpers (utils.Utils and those that ask it for a Context) start from here.
		Utils.getInstance().initUtils(this);
	}

	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public String getSpString(int key) {
		Object value = getPreferences().getAll().get(getString(key));
		return value == null ? "" : value.toString();
	}

	public int getSpInt(int key) {
		Object value = getPreferences().getAll().get(getString(key));
		if (value instanceof Number) return ((Number) value).intValue();
		try {
			return value == null ? 0 : Integer.parseInt(value.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean getSpBoolean(int key) {
		Object value = getPreferences().getAll().get(getString(key));
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
	}

	public void setSpString(int key, String value) {
		if (value == null) getPreferences().edit().remove(getString(key)).commit();
		else getPreferences().edit().putString(getString(key), value).commit();
	}

	public void setSpInt(int key, int value) {
		getPreferences().edit().putInt(getString(key), value).commit();
	}

	public void setSpBoolean(int key, boolean value) {
		getPreferences().edit().putBoolean(getString(key), value).commit();
	}
}
