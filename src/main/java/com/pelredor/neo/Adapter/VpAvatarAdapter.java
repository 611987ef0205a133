/*
 * Pager adapter that shows one avatar page per JSON object in arr. All pages are inflated once in
 * the constructor and reused across instantiateItem and destroyItem. Position 3 shows the
 * logged-in user's own avatar, nick and share button, or a placeholder icon when isLoginUser is
 * false. Other positions show a followed user's avatar and nick, or an add marker when the uid is
 * empty. Taps on the background, avatar, close and share views go to the AvatarListener.
 * getItemPosition returns POSITION_NONE, so notifyDataSetChanged rebuilds every page.
 */
package com.pelredor.neo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.utils.ImgUrlManager;
import com.pelredor.neo.view.RoundLoadingImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VpAvatarAdapter extends PagerAdapter implements View.OnClickListener{
	private ArrayList<JSONObject> arr;
	private Context ctx;
	/**
	 * views is sized from arr at construction. instantiateItem returns null for any position at or
	 * beyond its length.
	 */
	private View[] views;
	private AvatarListener avl;
	private boolean isLoginUser;

	public boolean isLoginUser() { return isLoginUser; }
	public void setLoginUser(boolean isLoginUser) { this.isLoginUser = isLoginUser; }
	
	/**
	 * Scratch value that every bind resets. It holds the last page's value, not per-page state.
	 */
	private boolean isFocus = true;
	private MyApp myApp;
	
	public VpAvatarAdapter(Context ctx, ArrayList<JSONObject> arr, AvatarListener avl){
		this.ctx=ctx;
		this.arr=arr;
		this.avl=avl;
		myApp = (MyApp)ctx.getApplicationContext();
		
		views = new View[arr.size()];
		LayoutInflater inflater = LayoutInflater.from(ctx);
		for(int i=0; i<views.length; i++){
			views[i] = inflater.inflate(R.layout.item_gallery_avatars, null);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Every bind rewrites text, visibility and listeners, because the page view is reused each
		// time the pager brings the position back.
		if(views!=null&&views.length>position){
			//设置字体
			Typeface tf = myApp.getTypeface();
			
			/*设置背景*/
			try {
				// A missing key or a read failure both count as focused. An unfocused page is
				// drawn at 0.2 alpha.
				JSONObject json = arr.get(position);
				if(json.has("isFocus")){
					isFocus = json.getBoolean("isFocus");
				}else{
					isFocus = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				isFocus = true;
			}
			
			views[position].findViewById(R.id.root).setAlpha(isFocus?1f:.2f);
			views[position].findViewById(R.id.root).setOnClickListener(VpAvatarAdapter.this);
			
			TextView tv_nick = (TextView)views[position].findViewById(R.id.tv_nick);
			TextView tv_close = (TextView)views[position].findViewById(R.id.tv_close);
			TextView tv_add = (TextView)views[position].findViewById(R.id.tv_add);
			tv_close.setTypeface(tf);
			// The nick is cleared first, so a page with no nick data does not show stale text.
			tv_nick.setText("");
			ImageView iv_share = (ImageView)views[position].findViewById(R.id.iv_share);
			iv_share.setOnClickListener(VpAvatarAdapter.this);
			
			RoundLoadingImageView iv = (RoundLoadingImageView)views[position].findViewById(R.id.iv_avatar);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setOval(true);
			iv.clearProgress();
			// The position tag is read back in onClick with Integer.parseInt(toString()).
			iv.setTag(position);
			iv.setOnClickListener(this);
			
			if(position == 3){ //自己的头像,ori图像
				// The share button is shown only when a user is logged in.
				iv_share.setVisibility(isLoginUser?android.view.View.VISIBLE:android.view.View.GONE);
				
				tv_close.setVisibility(android.view.View.GONE);
				if(!isLoginUser){
					iv.setImageResource(R.drawable.icon_u);
				}else{
					String tmp = myApp.getAvatar("ori");
					if(tmp!=null){
						iv.setUrl(ImgUrlManager.getInstance(ctx).getUrl(tmp, 1));
					}else{
						iv.setImageResource(R.drawable.avatar_default);
					}
					tv_nick.setText(myApp.getStr(R.string.key_user_nick));
				}
			}else{ //关注用户的头像
				iv_share.setVisibility(android.view.View.GONE);
				
				tv_close.setTag(position);
				tv_close.setOnClickListener(this);
				try {
					JSONObject json = arr.get(position);
					// An empty uid gives an add slot: the image is cleared, add is shown and close
					// is hidden. getString throws when "uid" is absent, and the catch then leaves
					// the page as it was.
					if(json.getString("uid").equals("")){
						tv_add.setVisibility(android.view.View.VISIBLE);
						tv_close.setVisibility(android.view.View.GONE);
						iv.setImageBitmap(null);
					}else{
						tv_add.setVisibility(android.view.View.GONE);
						tv_close.setVisibility(android.view.View.VISIBLE);
						// The avatar path is prefixed with the key_api_img string before
						// ImgUrlManager builds the final URL.
						if(json.has("avatar")&&!json.getString("avatar").equals("")){
							iv.setUrl(ImgUrlManager.getInstance(ctx).getUrl(myApp.getStr(R.string.key_api_img)+json.getString("avatar"), 1));
						}
						if(json.has("nn")){
							tv_nick.setText(json.getString("nn"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			container.addView(views[position], 0);
			return views[position];
		}
		return null;
	}
	
	@Override
	public int getCount() { return arr!=null?arr.size():0; }

	@Override
	public boolean isViewFromObject(View view, Object obj) { return view == obj; }
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view is only detached. It stays in views and is attached again by the next
		// instantiateItem call.
		container.removeView(views[position]);
	}
	
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.root:
			avl.onClickBlank();
			break;
		case R.id.iv_avatar:
			// Avatar and close taps pass the page position from the tag to the listener.
			avl.onAvatarClick(Integer.parseInt(v.getTag().toString()));
			break;
		case R.id.tv_close:
			avl.onClose(Integer.parseInt(v.getTag().toString()));
			break;
		case R.id.iv_share:
			avl.onShare();
			break;
		}
		
	}
	
	public interface AvatarListener{
		public void onClickBlank();
		public void onClose(int p);
		public void onAvatarClick(int p);
		public void onShare();
	}
}
