/*
 * Binds rows of a tag cursor into one of two row layouts, chosen once in the constructor: one for
 * the user's own tags and one for another user's tags. bindView reads columns by fixed index, sets
 * the texts and a forward or lock indicator, and starts async loads for the avatar (other users
 * only) and for an attached image. Each async result is applied only if the view's tag still holds
 * the same URL, because CursorAdapter recycles row views.
 */
package com.pelredor.neo.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.utils.AsyncImageLoader;
import com.pelredor.neo.utils.Img;
import com.pelredor.neo.utils.Str;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;

public class TagCursorAdapter extends CursorAdapter {

	public static final String TAG = "TagCursorAdapter";

	Context ctx;
	AppContext app;
	LayoutInflater inflater;
	/**
	 * Background colors for the deco strip; bindView picks one at random on every bind, so a row
	 * may change color when it is bound again.
	 */
	int[] decoColors = new int[] { 0x666C2038, 0x66195439, 0x667A5424,
			0x667D5763, 0x66436153, 0x664D8169, 0x66A66378, 0x668C7A61 };

	boolean isMyTag;

	public TagCursorAdapter(Context context, Cursor c, boolean autoRequery,
			boolean isMyTag) {
		super(context, c, autoRequery);
		this.ctx = context;
		this.app = (AppContext) ctx.getApplicationContext();
		// The context must be an Activity, or this cast fails.
		this.inflater = ((Activity) ctx).getLayoutInflater();
		this.isMyTag = isMyTag;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// isMyTag is fixed for the adapter's life, so every recycled view has the layout bindView
		// expects.
		return isMyTag ? inflater.inflate(R.layout.item_tag_my, null)
				: inflater.inflate(R.layout.item_tag_his, null);
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		TextView tag = (TextView) view.findViewById(R.id.tag);
		TextView time = (TextView) view.findViewById(R.id.time);
		TextView reason = (TextView) view.findViewById(R.id.reason);
		TextView reply = (TextView) view.findViewById(R.id.replyNum);
		TextView forward = (TextView) view.findViewById(R.id.forwardNum);
		final ImageView attachedImg = (ImageView) view
				.findViewById(R.id.attachedImg);
		View deco = view.findViewById(R.id.deco);

		if (!isMyTag) {
			final ImageView avatar = (ImageView) view.findViewById(R.id.avatar);

			ImageView indicator = (ImageView) view
					.findViewById(R.id.indicator);
			// Column 12 equal to the string true shows the forward icon; otherwise column 11 equal
			// to false shows the lock icon, and any other value leaves the indicator hidden.
			if (cursor.getString(12).equals("true")) {
				// is forward
				indicator.setVisibility(View.VISIBLE);
				indicator.setImageResource(R.drawable.icon_forward_mid);
			} else {
				indicator.setVisibility(View.GONE);
				if (cursor.getString(11).equals("false")) {
					indicator.setVisibility(View.VISIBLE);
					indicator.setImageResource(R.drawable.btn_lock);
				}
			}

			// The avatar URL is column 2 with 64/ inserted by Web.replaceImgInsertUrl.
			final String imgUrl = Web.replaceImgInsertUrl(cursor.getString(2), "64/");
			// The default image is set first so a recycled row shows no stale avatar while
			// loading; the callback checks that the row still shows the same URL.
			avatar.setImageResource(R.drawable.default_user_128);
			avatar.setTag(R.id.avatar, imgUrl);
			AsyncImageLoader.loadBitmap(imgUrl, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap bm, String imageUrl) {
					if (imgUrl.equals(avatar.getTag(R.id.avatar))) {
						avatar.setImageBitmap(Img.toRoundCorner(bm, 8));
					}
				}
			});
		} else {
			ImageView indicator = (ImageView) view
					.findViewById(R.id.indicator);
			// Same indicator rule as for other users' tags.
			if (cursor.getString(12).equals("true")) {
				// is forward
				indicator.setVisibility(View.VISIBLE);
				indicator.setImageResource(R.drawable.icon_forward_mid);
			} else {
				// 隐藏自己收藏的标签为锁定
				indicator.setVisibility(View.GONE);
				if (cursor.getString(11).equals("false")) {
					// cursor position 11 means isVisible
					indicator.setVisibility(View.VISIBLE);
					indicator.setImageResource(R.drawable.btn_lock);
				}
			}
		}

		tag.setText(cursor.getString(6));

		String rStr = Str.removeHtml(cursor.getString(7));
		// A stored literal null from column 7 is shown as empty text; column 10 likewise shows 0.
		if (rStr.equals("null"))
			rStr = "";
		reason.setText(rStr);

		String timeStr = Utils.getInstance().convertTime(cursor.getString(9));
		time.setText(timeStr);

		String fwd = cursor.getString(10);
		if (fwd.equals("null"))
			fwd = "0";
		forward.setText(fwd);
		reply.setText(cursor.getString(5));

		if (!cursor.getString(8).equals("")) {
			if (cursor.getString(8).contains("http://")) {
				attachedImg.setVisibility(View.GONE);
			} else {
				final String attachImgUrl = Web.replaceImgInsertUrl(
						cursor.getString(8), "64/");
				attachedImg.setVisibility(View.VISIBLE);
				attachedImg.setImageResource(R.drawable.default_attached_img);
				attachedImg.setTag(R.id.attachedImg, attachImgUrl);
				AsyncImageLoader.loadBitmap(attachImgUrl, new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap bm, String imageUrl) {
						if (attachImgUrl.equals(attachedImg.getTag(R.id.attachedImg)))
							attachedImg.setImageBitmap(bm);
					}
				});
			}
		} else {
			attachedImg.setVisibility(View.GONE);
		}

		int len = decoColors.length;
		// Math.random() lies in [0,1), so seq lies in [0,8) and its floor is a valid index; e.g.
		// 0.9 gives 7.2 and index 7.
		double seq = Math.random() * len;
		deco.setBackgroundColor(decoColors[(int) (Math.floor(seq))]);
	}

}
