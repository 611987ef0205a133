/*
 * Backs a list of tag rows showing title, content, time, search hits, an optional thumbnail and
 * status icons. With click true, tapping a row opens ConversationActivity for its tid, carrying
 * searchword when set. Otherwise each row's edit and delete buttons are wired: edit opens
 * TagNowActivity with the tag's fields, and delete removes the row at once, then posts "tag/del"
 * to the server. Rows are reused through a ViewHolder; buttons carry the row position as their
 * tag, while the row carries the holder.
 */
package com.pelredor.neo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.activity.ConversationActivity;
import com.pelredor.neo.TagNowActivity;
import com.pelredor.neo.model.Tag;
import com.pelredor.neo.utils.ImgUrlManager;
import com.pelredor.neo.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 多宝适配器
 */
public class MyTagAdapter extends ArrayAdapter<Tag> implements View.OnClickListener {
	/**
	 * Backing list read directly by getCount and getItem.
	 */
	private ArrayList<Tag> dataArr;
	private Typeface tf;
	private String lockedIcon;
	private String forwardIcon;
	private String cmsIcon;
	private ImageLoader imgLoader;
	private String searchword;
	/**
	 * Chooses the row mode in getView and is read only when a row is inflated, so it should be set
	 * before the first rows are built.
	 */
	public boolean click = false;
	public boolean isLoading = false;

	public ArrayList<Tag> getDataArr() {
		return dataArr;
	}

	/**
	 * Returns the tid of the last row, or null when the list is empty.
	 */
	public String getLastId() {
		return dataArr.size() > 0 ? dataArr.get(dataArr.size() - 1).getTid()
				: null;
	}

	public void addItem(Tag tag) {
		dataArr.add(tag);
	}

	public void removeItem(int index) {
		dataArr.remove(index);
	}

	public void clear() {
		dataArr.clear();
	}

	public String getSearchword() {
		return searchword;
	}

	public void setSearchword(String searchword) {
		this.searchword = searchword;
	}

	/** 构造方法 */
	public MyTagAdapter(Context context) {
		super(context, 0);
		dataArr = new ArrayList<Tag>();
		MyApp myApp = (MyApp) getContext().getApplicationContext();
		// Image loader built on the application's shared request queue and image cache, used for
		// every thumbnail.
		imgLoader = new ImageLoader(myApp.imgQueue, myApp.imageCache);

		tf = myApp.getTypeface();
		lockedIcon = context.getString(R.string.icon_locked);
		forwardIcon = context.getString(R.string.icon_forward);
		cmsIcon = context.getString(R.string.icon_cms);
	}

	public MyTagAdapter(Context context, boolean click) {
		this(context);
		this.click = click;
	}

	@Override
	public int getCount() {
		return dataArr.size();
	}

	@Override
	public Tag getItem(int position) {
		return dataArr.get(position);
	}

	/** 优化 */
	static class ViewHolder {
		TextView tv_title;
		TextView tv_cont;
		TextView tv_time;
		TextView tv_rsn;
		NetworkImageView imgs;
		TextView flag;
		View opbar;
		TextView edit;
		TextView delete;
		String tid;
	}

	/** 得到每个多宝的排列和其他数据 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_mytag, null);
			viewHolder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			viewHolder.tv_cont = (TextView) convertView
					.findViewById(R.id.tv_cont);
			viewHolder.tv_rsn = (TextView) convertView.findViewById(R.id.tv_rsn);
			viewHolder.tv_time = (TextView) convertView
					.findViewById(R.id.tv_time);
			viewHolder.imgs = (NetworkImageView) convertView
					.findViewById(R.id.imgs);
			viewHolder.flag = (TextView) convertView.findViewById(R.id.icon_flag);
			viewHolder.opbar = convertView.findViewById(R.id.opbar);
			viewHolder.flag.setTypeface(tf);
			TextView tv = (TextView) convertView.findViewById(R.id.arrowcenter);
			tv.setTypeface(tf);
			viewHolder.edit = (TextView) convertView.findViewById(R.id.btn_edit);
			viewHolder.delete = (TextView) convertView
					.findViewById(R.id.btn_delete);

			// In click mode the whole row is the target and the edit and delete buttons get no
			// listener or icon font.
			if (click) {
				convertView.setOnClickListener(this);
			} else {
				viewHolder.edit.setTypeface(tf);
				viewHolder.delete.setTypeface(tf);
				viewHolder.edit.setOnClickListener(this);
				viewHolder.delete.setOnClickListener(this);
			}

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Tag tag = getItem(position);
		// 搜索关键字处理
		ArrayList<String> rsn = tag.getRsn();
		// With no search hits the hits line is removed and the content is shown as rendered HTML.
		// With hits the content is reduced to plain text so highLightCont can mark the words; the
		// hits line shows the list's toString form, e.g. "[cat, dog]".
		if (rsn == null || rsn.size() == 0) {
			viewHolder.tv_rsn.setVisibility(View.GONE);
			viewHolder.tv_title.setText(Util.highLightText(tag.getTag(), rsn));
			viewHolder.tv_cont.setText(Html.fromHtml(tag.getCont()));
		} else {
			viewHolder.tv_rsn.setVisibility(View.VISIBLE);
			viewHolder.tv_rsn.setText(rsn.toString());

			viewHolder.tv_title.setText(Util.highLightText(tag.getTag(), rsn));
			viewHolder.tv_cont.setText(Util.highLightCont(
					Html.fromHtml(tag.getCont()).toString(), rsn));
		}

		viewHolder.tv_time.setText(tag.getTime());
		viewHolder.tid = tag.getTid();

		// 带图的处理
		String imgUrl = ImgUrlManager.getInstance(getContext()).getUrl(
				tag.getImgURL(), 4);
		// A null URL from ImgUrlManager means no picture, so the image view is removed from the
		// layout.
		if (imgUrl == null) {
			viewHolder.imgs.setVisibility(View.GONE);
		} else {
			viewHolder.imgs.setVisibility(View.VISIBLE);
			viewHolder.imgs.setImageUrl(imgUrl, imgLoader);
		}

		// Reset on every bind so a recycled row never keeps an operation bar opened for an earlier
		// item.
		viewHolder.opbar.setVisibility(View.GONE); // default
		// Position is stored as an Integer tag so onClick can cast it back; it is refreshed on
		// each bind because rows are recycled.
		viewHolder.edit.setTag(position);
		viewHolder.delete.setTag(position);

		// flag
		String f = "";
		if (!tag.isPub()) {
			f += lockedIcon;
		}
		if (tag.isFwd()) {
			f += forwardIcon;
		}
		if (tag.isCms()) {
			f += cmsIcon;
		}
		viewHolder.flag.setText(f);

		return convertView;
	}

	/** 编辑和删除的点击类 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_edit) {
			int p = (Integer) v.getTag();
			Intent editIntent = new Intent();
			editIntent.setClass(getContext(), TagNowActivity.class);
			Bundle editBundle = new Bundle();

			Tag tag = getItem(p);
			editBundle.putString("tid", tag.getTid());
			editBundle.putString("tag", tag.getTag());
			// Placeholder content, with "needload" true, for the edit screen to replace after
			// loading.
			editBundle.putString("cont", "<center>Loading····</center>");
			editBundle.putBoolean("needload", true);
			editBundle.putBoolean("pub", tag.isPub());

			editIntent.putExtras(editBundle);
			getContext().startActivity(editIntent);
		} else if (v.getId() == R.id.btn_delete) {
			int p = (Integer) v.getTag();
			// The tid is read before removeItem shifts the list, since the position then points at
			// a different tag.
			String tid = getItem(p).getTid();
			removeItem(p);
			notifyDataSetChanged();

			// The row is already gone locally; on error only the failure tip is shown and the row
			// is not put back.
			deleteTag(tid);
		} else {
			Intent it = new Intent();
			it.setClass(getContext(), ConversationActivity.class);
			Bundle b = new Bundle();
			// Reached only from a row click in click mode, where the view's tag is the ViewHolder
			// and not a position.
			ViewHolder holder = (ViewHolder) v.getTag();
			b.putString("tid", holder.tid);
			if (searchword != null) 
				b.putString("search", searchword);
			it.putExtras(b);
			getContext().startActivity(it);
		}
	}// end onClick

	/** 去服务器删除多宝 */
	private void deleteTag(String tid) {
		// Request body has the single field "tid", sent to the tag API base plus "tag/del".
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("tid", tid);
		final MyApp myApp = (MyApp) getContext().getApplicationContext();
		myApp.postData(myApp.getStr(R.string.key_api_tag) + "tag/del", map,
				new MyApp.ReqListenner() {
					@Override
					public void finish(JSONObject response) {
						myApp.Tip(R.string.tip_delete_success);
						// On success the key_refreshcloud and key_refreshtag preferences are set
						// to true as well as showing the tip.
						myApp.setBool(R.string.key_refreshcloud, true);
						myApp.setBool(R.string.key_refreshtag, true);
					}

					@Override
					public void error() {
						myApp.Tip(R.string.tip_delete_failed);
					}
				}); // end postData
	}// end deleteTag
}// end class
