/*
 * Shows a list of JSON content items in the item_content layout, in either a search mode or a
 * recommendation mode chosen at construction. getView reuses row views through a ViewHolder kept
 * in the view's tag, then setData reads the item's fields into the holder. In search mode the
 * strings in the item's rsn array are joined and passed to Str.emWords to emphasize them in the
 * title and content, which are then rendered as HTML. Otherwise rsn is shown as a recommendation
 * reason. Each row's deco view gets a background color chosen by position.
 */
package com.pelredor.neo.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.utils.Str;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentJsonAdapter extends ArrayAdapter<JSONObject> {
	public static final String TAG = "ContentJsonAdapter";
	/**
	 * Colors cycle by list position: with eight entries, position 9 uses index 9 % 8 = 1, the
	 * second color.
	 */
	int[] decoColors = 
		{
			0x666C2038, 0x66195439, 0x667A5424, 
			0x667D5763, 0x66436153, 0x664D8169, 
			0x66A66378, 0x668C7A61
		};
	Context ctx;
	AppContext app;
	boolean isSearch;
	LayoutInflater inflater;
	public ContentJsonAdapter(Context context, List<JSONObject> objects,
			boolean isSearch) {
		super(context, 0, objects);
		// With notify-on-change on, add, insert, remove and clear on the adapter refresh the list
		// at once.
		setNotifyOnChange(true);
		ctx = context;
		app = (AppContext) ctx.getApplicationContext();
		inflater = ((Activity) context).getLayoutInflater();
		this.isSearch = isSearch;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	 ViewHolder viewHolder;
		// A null convertView means no row can be recycled, so the layout is inflated and its child
		// views are looked up once and kept in the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_content, null);
			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.tv_source = (TextView) convertView.findViewById(R.id.tv_source);
			viewHolder.tv_reason = (TextView) convertView.findViewById(R.id.tv_recommed_reason);
			viewHolder.iv_theme = (ImageView) convertView.findViewById(R.id.iv_theme);
			viewHolder.deco = convertView.findViewById(R.id.deco);
			convertView.setTag(viewHolder);
		}else
			viewHolder = (ViewHolder) convertView.getTag();
		
	 setData(position, viewHolder);
	 return convertView;
  }
	
	private void setData(int position, ViewHolder viewHolder) {
		JSONObject itemObj = getItem(position);
		try {
			viewHolder.tv_source.setText(app.getString(R.string.attch_content_from)+itemObj.getString("puber"));
			String tagStr = itemObj.getString("title");
			// Html.fromHtml turns the title into plain text; in search mode that text is later
			// wrapped by emWords and parsed as HTML again.
			tagStr = Html.fromHtml(tagStr).toString();
			if (isSearch) {
				String matchStr = null;
				
				JSONArray rsnArr = itemObj.getJSONArray("rsn");
				int ln = rsnArr.length();
				// Joins rsn entries with commas, so ["a", "b"] gives "a,b"; an empty array leaves
				// matchStr null and the emphasis steps are skipped.
				for(int i=0; i<ln; i++){
					if (matchStr == null)
						matchStr = rsnArr.getString(i);
					else
						matchStr += ","+rsnArr.getString(i);
				}
				
				// Content part
				String cont = itemObj.getString("cont");
				cont += "...";
				if (matchStr != null)
					cont = Str.emWords(cont, matchStr, ctx, "ffffff");
				if (matchStr != null)
					tagStr  = Str.emWords(tagStr, matchStr, ctx, "ffffff");
				viewHolder.tv_reason.setText(Html.fromHtml(cont));
				viewHolder.tv_title.setText(Html.fromHtml(tagStr));
			} else {
				// Outside search the title is set as plain text, and rsn, when present, is shown
				// after the recommend-reason prefix; a null rsn clears the reason line.
				viewHolder.tv_title.setText(tagStr);
				if (!itemObj.isNull("rsn")) {
					JSONArray keys = itemObj.getJSONArray("rsn");
					String keyStr = Str.jsonarry2str(keys);
					viewHolder.tv_reason.setText(app.getString(R.string.attach_recommend_reason)+keyStr);
				} else {
					viewHolder.tv_reason.setText("");
				}
			}
			int len = decoColors.length;
			viewHolder.deco.setBackgroundColor(decoColors[position%len]);
			viewHolder.iv_theme.setVisibility(View.GONE);
			if (itemObj.isNull("imgs")) {
			}
			
		} catch (JSONException e) {
			// A missing field stops setData at that point, so views set later in the method keep
			// what the recycled row showed before.
			e.printStackTrace();
		}
	}

	private static class ViewHolder {
		TextView tv_title;
		TextView tv_source;
		TextView tv_reason;
		ImageView iv_theme;
		View deco;
	}

}
