/*
 * Binds rows of a people cursor to item_people list items, reading columns by fixed index: 2 to
 * nick, 3 as the avatar URL, 4 to tags, 5 and 6 passed to Str.calDist for dist, and 7 as a sex
 * code. CursorAdapter calls newView to inflate rows and bindView to fill them. Avatars load
 * asynchronously through AsyncImageLoader, with the URL kept in the image view's tag to tell
 * whether a recycled view still belongs to the row.
 */
package com.pelredor.neo.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.pelredor.neo.utils.Web;

public class PeopleCursorAdapter extends CursorAdapter {
	public static final String TAG = "PeopleCursorAdapter";
	/**
	 * Column 7 values that select the sex icon; any other value hides it.
	 */
	static final String FEMALE = "0";
	static final String MALE = "1";
	
	Context ctx;
	AppContext app;
	LayoutInflater inflater;
	
	public PeopleCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		ctx = context;
		app = (AppContext) ctx.getApplicationContext();
		inflater = ((Activity) ctx).getLayoutInflater();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.item_people, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		TextView nick = (TextView) view.findViewById(R.id.nick);
		TextView dist = (TextView) view.findViewById(R.id.dist);
		TextView tags = (TextView) view.findViewById(R.id.tags);
		ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
		ImageView sex = (ImageView) view.findViewById(R.id.sex);
			// Columns are read by position, so the query's projection order must match these
			// indexes.
			nick.setText(c.getString(2));
			dist.setText(Str.calDist(ctx, c.getString(5), c.getString(6)));
			tags.setText(c.getString(4));
			// getString returns null for a SQL NULL, and equals on that null throws
			// NullPointerException, so column 7 must hold a value.
			if (c.getString(7).equals(FEMALE)){
				sex.setVisibility(View.VISIBLE);
				sex.setImageResource(R.drawable.icon_female);
			}
			else if (c.getString(7).equals(MALE)){
				sex.setVisibility(View.VISIBLE);
				sex.setImageResource(R.drawable.icon_male);
			}
			else
				sex.setVisibility(View.GONE);
			
			String avatarUrl = c.getString(3);
			// An empty URL shows the bundled default avatar rounded with radius 12 and clears the
			// tag, so a pending load for an older URL cannot replace it.
			if (avatarUrl.equals("")) {
				Bitmap avatarBm = BitmapFactory.decodeResource(
						ctx.getResources(), R.drawable.default_user_128);
				avatar.setImageBitmap(Img.toRoundCorner(avatarBm, 12));
				avatar.setTag(null);
			}else {
				final String url = Web.replaceImgInsertUrl(avatarUrl, "64/");
				// The callback writes only if this view, which may have been recycled for
				// another row, still shows this avatar.
				avatar.setTag(url);
				AsyncImageLoader.loadBitmap(url, new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap bm, String imageUrl) {
						if (url.equals(avatar.getTag()))
							avatar.setImageBitmap(Img.toRoundCorner(bm, 8));
					}
				});
			}
		}
}
