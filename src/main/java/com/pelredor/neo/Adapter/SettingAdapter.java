/*
 * Feeds the settings list. Each row takes its label from a string-array resource. Its value comes
 * either from a fixed table built at construction or, where that table holds null, from stored
 * values read through the application object each time the row is drawn. Rows are identified only
 * by position, and getItem returns that position, so row order must match the row constants of the
 * settings screen. Because live values are re-read in getView, a caller that changes a stored
 * value calls notifyDataSetChanged to redraw.
 */
package com.pelredor.neo.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.utils.Util;

public class SettingAdapter extends ArrayAdapter<Integer> {

	private Typeface tf;

	/**
	 * Indexed by row position: textArr sets the row count, valueArr holds fixed text, and a null
	 * entry means getView computes the value.
	 */
	private String[] textArr, valueArr;

	public SettingAdapter(Context context) {
		super(context, 0);
		Resources res = context.getResources();
		textArr = res.getStringArray(R.array.settingArr);
		MyApp myApp = (MyApp) context.getApplicationContext();
		// Only the email row and row 4 carry fixed text; the email is read once here, so
		// notifyDataSetChanged does not refresh it.
		valueArr = new String[] { myApp.getStr(R.string.key_user_email), null,
				null, null, myApp.getString(R.string.setting_modify), null,
				null, null, null, null, null };
		tf = myApp.getTypeface();
	}

	@Override
	public int getCount() {
		return textArr.length;
	}

	@Override
	public Integer getItem(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Row views are recycled, so the holder is built once per inflated view and kept as its
		// tag; every field must be set on each call or another row's stale text would show.
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_setting, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.st_name);
			viewHolder.value = (TextView) convertView
					.findViewById(R.id.st_value);
			viewHolder.flag = (TextView) convertView.findViewById(R.id.flag);
			viewHolder.iconarrow = (TextView) convertView
					.findViewById(R.id.icon_arrow);
			viewHolder.iconarrow.setTypeface(tf);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.name.setText(textArr[position]);
		MyApp myApp = (MyApp) getContext().getApplicationContext();

		if (valueArr[position] == null) {
			if (position == 1)
				viewHolder.value.setText(myApp
						.getStr(R.string.key_user_nick));
			else if (position == 2) {
				// Stored sex code "0" and "1" each pick one label; any other stored value shows
				// the third label.
				viewHolder.value
						.setText(myApp.getStr(R.string.key_user_sex)
								.equalsIgnoreCase("0") ? "女"
								: myApp.getStr(R.string.key_user_sex)
										.equalsIgnoreCase("1") ? "男" : "无可奉告");
			} else if (position == 3) {
				String tmp = myApp.getStr(R.string.key_user_phone);
				viewHolder.value.setText(tmp == null ? "" : tmp);
			}else if (position == 5) {
				viewHolder.value.setText("");
			} else if (position == 6) {
				int tmp = myApp.getInt(R.string.key_ver);
				// Shows the marker when the version stored under key_ver is higher than the
				// installed one, e.g. stored 12 and installed 10.
				viewHolder.value.setText((Util.getVersion(getContext()) < tmp) ? "New!"
						: "");
			} else if (position == 8) {
				viewHolder.value
						.setText(myApp.getBool(R.string.key_close_url_clipboard_listener) ? R.string.setting_url_clipboard_off
								: R.string.setting_url_clipboard_on);
			} else if (position == 9) {
				viewHolder.value
						.setText(myApp.getBool(R.string.key_close_text_clipboard_listener) ? R.string.setting_text_clipboard_off
								: R.string.setting_text_clipboard_on);
			} else if (position == 10) {
				viewHolder.value
						.setText(myApp.getBool(R.string.key_push) ? R.string.setting_push_close
								: R.string.setting_push_open);
			} else {
				// Reached for row 7. The notification mode sits in a preference file named after
				// the user id, with 1 as the default; 1, 2 and 3 pick ring, shake and both, and
				// any other value, such as 0, keeps the mute label.
				String uid = myApp.getStr(R.string.key_user_uid);
				SharedPreferences sp = getContext().getSharedPreferences(uid,
						Context.MODE_PRIVATE);
				int method = sp.getInt("notifi_mothod", 1);
				String tip = myApp.getString(R.string.setting_mute);
				if (method == 1) tip = myApp.getString(R.string.setting_ring);
				else if (method == 2) tip = myApp.getString(R.string.setting_shake);
				else if (method == 3) tip = myApp.getString(R.string.setting_ringshake);
				viewHolder.value.setText(tip);
			}
		} else
			viewHolder.value.setText(valueArr[position]);

		// The flag shows only on the last row and only when a newer version is stored, using the
		// same comparison as row 6.
		if (position == getCount() - 1
				&& myApp.getInt(R.string.key_ver) > Util
						.getVersion(getContext()))
			viewHolder.flag.setVisibility(View.VISIBLE);
		else
			viewHolder.flag.setVisibility(View.GONE);

		// Row 0 has no click action in the settings screen, so its arrow is hidden.
		viewHolder.iconarrow.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

		return convertView;
	}

	static class ViewHolder {
		TextView name, value, flag, iconarrow;
	}

	/**
	 * Returns the installed version name, or an empty string if the package lookup throws.
	 */
	private String getVersionName() {
		String version = "";
		try {
			PackageManager packageManager = getContext()
					.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(getContext()
					.getPackageName(), 0);
			version = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}


}
