/*
 * Lets the user edit the related tags attached to one core tag. relatedTags, a comma-separated
 * string, is the working copy: add, edit and delete each rebuild it and call resetList, which
 * posts it to the reltag/edit service. Only when the server answers is arr, the list shared with
 * CustomTagsAdapter, refilled in place and the add button shown or hidden through sum. The adapter
 * calls del, edit and sum back through OnDataChange, and each saved change sets RESULT_OK for the
 * caller.
 */
package com.pelredor.neo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import com.pelredor.neo.adapter.CustomTagsAdapter;
import com.pelredor.neo.utils.IconDrawable;
import com.pelredor.neo.utils.SmartBarUtils;
import com.pelredor.neo.utils.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class CustomTagsActivity extends BaseSlideBackActivity implements View.OnClickListener,
		CustomTagsAdapter.OnDataChange {

	/**
	 * coreTag is the tag whose related list is edited; relatedTags holds that list joined by
	 * commas.
	 */
	private String relatedTags, coreTag;
	private CustomTagsAdapter adapter;
	/**
	 * This same list instance is handed to the adapter, so it is cleared and refilled rather than
	 * replaced.
	 */
	private ArrayList<String> arr;
	TextView tv_add;
	/**
	 * When set, the reset menu is not created.
	 */
	boolean isAutoTags;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean hassb = SmartBarUtils.hasSmartBar();
		// On SmartBar devices the action bar is split when the screen is narrow.
		if (hassb)
			getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);

		ActionBar ab = getSupportActionBar();
		ab.show();

		setContentView(R.layout.p_customtags);
		setTitle(R.string.nav_customtags);

		Bundle b = getIntent().getExtras();
		coreTag = b.getString("core");
		relatedTags = b.getString("related");
		if (relatedTags == null)
			relatedTags = "";
		isAutoTags = b.getBoolean("isAuto");

		ListView lv_tags = (ListView) findViewById(R.id.lv_tags);
		View head = LayoutInflater.from(this).inflate(R.layout.head_customtag, null);
		lv_tags.addHeaderView(head);
		TextView tv_core = (TextView) head.findViewById(R.id.tv_tag);
		tv_core.setText(coreTag);
		
		MyApp app = (MyApp) getApplicationContext();
		Typeface tf = app.getTypeface();
		
		tv_add = (TextView) head.findViewById(R.id.tv_add);
		tv_add.setTypeface(tf);
		tv_add.setOnClickListener(this);
		// Without a "related" extra the list starts empty and shows only the header.
		if (relatedTags != null) {
			arr = Util.str2Arr(relatedTags);
			adapter = new CustomTagsAdapter(this, arr, this);
			lv_tags.setAdapter(adapter);
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_recover:
			resetTag();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * After confirmation, posts the core tag to reltag/reset; on success it shows a tip, sets
	 * RESULT_OK and closes the screen. On error the screen stays open unchanged.
	 */
	private void resetTag() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.d_reset_tag))
				.setMessage(R.string.del_all_customed_tags)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MyApp app = (MyApp) getApplicationContext();
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("word", coreTag);
						app.postData(Util.getCloudPrefix() + "reltag/reset", map,
								new MyApp.ReqListenner() {
									@Override
									public void finish(JSONObject response) {
										Tip(R.string.tip_related_tags_reset);
										setResult(RESULT_OK);
										CustomTagsActivity.this.finish();
									}

									@Override
									public void error() {
										return;
									}
								});
					}
				})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(!isAutoTags) {
			getMenuInflater().inflate(R.menu.customtags, menu);
			MenuItem item = menu.findItem(R.id.action_recover);
			item.setIcon(new IconDrawable(this, getString(R.string.icon_recover)));
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_add:
			addTag();
			break;
		default:
			break;
		}
	}

	private void addTag() {
		View view = LayoutInflater.from(this).inflate(R.layout.d_input, null);
		final EditText et = ((EditText) view.findViewById(R.id.et));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.d_add_tag))
				.setView(view)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String str = et.getText().toString().trim();
						if (!str.equals("")) {
							// A tag may not contain an ASCII or full-width comma, since commas
							// separate entries. Example: relatedTags "a,b" plus "c" gives "a,b,c";
							// with an empty string the result is just "c".
							if (str.indexOf(",") == -1 && str.indexOf("，") == -1) {
								if (!relatedTags.equals(""))
									str = relatedTags + "," + str;
								relatedTags = str;
								resetList();
							} else
								Tip(R.string.tip_invalid_tag);
						} else
							dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * The add button shows for up to 9 tags and hides from 10; a total of 9 keeps it, 10 hides it.
	 */
	public void sum(int total) {
		if (total > 9) {
			tv_add.setVisibility(View.GONE);
		} else {
			tv_add.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * pos is not used: every entry equal to s is dropped and the rest rejoined in order, so
	 * deleting "a" from "a,b,a" leaves "b".
	 */
	public void del(int pos, final String s) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.d_del_tag))
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<String> tags = Util.str2Arr(relatedTags);
						String tags_str = "";
						for (String tag : tags) {
							if (!tag.equals(s)) {
								if (tags_str.equals(""))
									tags_str = tag;
								else
									tags_str += "," + tag;
							}
						}
						relatedTags = tags_str;
						resetList();
					}
				})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	/**
	 * Replaces every entry equal to s with the trimmed input, keeping order; editing "b" to "x" in
	 * "a,b,c" gives "a,x,c". Empty input changes nothing.
	 */
	public void edit(int pos, final String s) {
		View view = LayoutInflater.from(this).inflate(R.layout.d_input, null);
		final EditText et = ((EditText) view.findViewById(R.id.et));
		et.setText(s);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.d_edit_tag))
				.setView(view)
				.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String str = et.getText().toString().trim();
						if (str.indexOf(",") != -1 || str.indexOf("，") != -1)
							Tip(R.string.tip_invalid_tag);
						else if (!str.equals("")) {
							ArrayList<String> tags = Util.str2Arr(relatedTags);
							String tags_str = "";
							for (String tag : tags) {
								if (s.equals(tag))
									tag = str;
								if (tags_str.equals(""))
									tags_str = tag;
								else
									tags_str += "," + tag;
							}
							relatedTags = tags_str;
							resetList();
						}
					}
				})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * Sends the core tag together with the whole current string. The list on screen changes only
	 * in finish; on error nothing is redrawn.
	 */
	private void resetList() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("word", coreTag);
		map.put("list", relatedTags);
		MyApp app = (MyApp) getApplicationContext();
		app.postData(Util.getCloudPrefix() + "reltag/edit", map, new MyApp.ReqListenner() {
			@Override
			public void finish(JSONObject response) {
				ArrayList<String> narr = Util.str2Arr(relatedTags);
				arr.clear();
				int len = narr.size();
				for(int i=0;i<len;i++)
					arr.add(narr.get(i));
				adapter.notifyDataSetChanged();
				// RESULT_OK tells the caller the related tags were changed.
				setResult(RESULT_OK);
				sum(len);
			}

			@Override
			public void error() {
				relatedTags = joinTags(arr);
				return;
			}
		});
	}

	private static String joinTags(ArrayList<String> list) {
		String s = "";
		for (String tag : list) {
			if (s.equals(""))
				s = tag;
			else
				s += "," + tag;
		}
		return s;
	}

	@Override
	public void onResume() {
		super.onResume();
		// These analytics calls pair with onPageEnd and onPause in onPause under the same page
		// name.
		MobclickAgent.onPageStart("CustomTagsActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CustomTagsActivity");
		MobclickAgent.onPause(this);
	}
}
