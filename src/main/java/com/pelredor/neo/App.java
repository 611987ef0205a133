package com.pelredor.neo;

import android.graphics.Typeface;
import android.widget.Toast;

import com.pelredor.neo.dataobj.AppContext;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The one Application object under the name that the newer code casts to (MyApp extends it):
 * the preferences keyed by string resources, the icon font and the tips.
 */
public class App extends AppContext {

	private Typeface typeface;

	public String getStr(int key) {
		return getSpString(key);
	}

	public void setStr(int key, String value) {
		setSpString(key, value);
	}

	public int getInt(int key) {
		return getSpInt(key);
	}

	public void setInt(int key, int value) {
		setSpInt(key, value);
	}

	public boolean getBool(int key) {
		return getSpBoolean(key);
	}

	public void setBool(int key, boolean value) {
		setSpBoolean(key, value);
	}

	/** A list kept as a JSON array; an empty list when nothing is stored. */
	public ArrayList<String> getStrArr(int key) {
		ArrayList<String> list = new ArrayList<>();
		String json = getStr(key);
		try {
			JSONArray array = new JSONArray(json.isEmpty() ? "[]" : json);
			for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	public void setStrArr(int key, ArrayList<String> list) {
		setStr(key, list == null ? null : new JSONArray(list).toString());
	}

	/** The icon font of assets/fonts/tagicon.ttf. */
	public Typeface getTypeface() {
		if (typeface == null) typeface = Typeface.createFromAsset(getAssets(), "fonts/tagicon.ttf");
		return typeface;
	}

	public void Tip(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void Tip(int text) {
		Tip(getString(text));
	}
}
