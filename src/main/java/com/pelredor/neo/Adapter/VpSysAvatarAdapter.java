/*
 * Shows groups of users as pages of a swipeable pager, with up to four round avatars and nicknames
 * on each page. The constructor inflates one page view for each JSONArray in the list up front.
 * instantiateItem then fills the view for the requested position from that array, using the fixed
 * id tables to find the four avatar and nickname slots. Clicking an avatar passes the user's uid,
 * stored as the view tag, to the AvatarListener given to the constructor.
 */
package com.pelredor.neo.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.view.RoundLoadingImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpSysAvatarAdapter extends PagerAdapter {

	/**
	 * One inflated page per entry of arr, with the same index; sized once in the constructor.
	 */
	private View[] views ;
	/**
	 * Scratch slots reused by every instantiateItem call; they hold only the most recently bound
	 * page.
	 */
	private JSONObject[] users= new JSONObject[4];
	private RoundLoadingImageView[] avatars = new RoundLoadingImageView[4];
	private TextView[] nicks = new TextView[4];
	/**
	 * Index i in these two tables names the i-th avatar and nickname slot in item_select_brains.
	 */
	int[] avatarIds = {R.id.iv_avatar0,R.id.iv_avatar1,R.id.iv_avatar2,R.id.iv_avatar3};
	int[] nickIds = {R.id.tv_nick0,R.id.tv_nick1,R.id.tv_nick2,R.id.tv_nick3};
	
	private ArrayList<JSONArray> arr;
	private Context ctx;
	private MyApp myApp;
	private AvatarListener avl;

	public VpSysAvatarAdapter(Context c, ArrayList<JSONArray> ja, AvatarListener avL) {
		this.ctx = c;
		this.arr = ja;
		this.avl = avL;
		myApp = (MyApp)ctx.getApplicationContext();
		views = new View[arr.size()];
		LayoutInflater inflater = LayoutInflater.from(ctx);
		for (int i = 0; i < views.length; i++) {
			views[i] = inflater.inflate(R.layout.item_select_brains, null); 
		}
	}
	
	public Object instantiateItem(ViewGroup container, int position) {
		// A position past the pre-inflated views yields null and adds nothing to the container.
		if (views == null || views.length <= position) return null;
		try {
			JSONArray jarr = arr.get(position);
			// Users beyond the fourth in a page's array are ignored because the layout has only
			// four slots.
			int len = Math.min(4, jarr.length());
			for (int i = 0 ; i < len; i ++) {
				users[i] = jarr.getJSONObject(i);
				nicks[i] = (TextView)views[position].findViewById(nickIds[i]);
				nicks[i].setText(users[i].optString("nn"));
				avatars[i] = (RoundLoadingImageView)views[position].findViewById(avatarIds[i]);
				avatars[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
				avatars[i].setOval(true);
				avatars[i].clearProgress();
				// An empty avatar field gives an empty URL; otherwise the key_api_img string is
				// prefixed and "ori" becomes "256", so "a/ori.jpg" becomes "a/256.jpg".
				String s = users[i].optString("avatar").equals("") ? "" : myApp.getStr(R.string.key_api_img) + users[i].optString("avatar").replace("ori", "256");
				avatars[i].setUrl(s);
				// The uid kept as the tag is what the click handler reads back and passes on.
				avatars[i].setTag(users[i].optString("uid"));
				avatars[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						avl.onAvatarClick((String)v.getTag());
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		// The page is added only after binding succeeded; a JSONException above returns null
		// without adding it.
		container.addView(views[position], 0);
		return views[position];
	}

	@Override
	public int getCount() {
		return arr != null ? arr.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the page view itself, so identity comparison matches a page to
		// its key.
		return arg0 == arg1;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views[position]);
	}
	
	public interface AvatarListener{
		void onAvatarClick(String uid);
	}

}
