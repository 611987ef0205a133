/*
 * ViewPager calls instantiateItem to build one TouchImageView per page, add it to the container
 * and return the view itself as the page's key, which isViewFromObject then matches by identity.
 * destroyItem cancels that view's Picasso load and removes it. setPrimaryItem hands the shown view
 * to a GalleryViewPager container and notifies the listener only when the position changes.
 */
package com.pelredor.neo.gallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.pelredor.neo.R;
import com.pelredor.neo.utils.ImgUrlManager;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The pages of a gallery: one zoomable picture (TouchImageView) per image url, shown at its 640
 * size (ImgUrlManager). It makes the shown page the GalleryViewPager's current view and tells
 * its listener when another page is shown.
 */
public class BasePagerAdapter extends PagerAdapter {

	/** Hears which page is shown, counted from 0. */
	public interface OnItemChangeListener {
		void onItemChange(int currentPosition);
	}

	private final Context mContext;
	private final List<String> mResources;
	/**
	 * Starts at -1, which no page has, so the first setPrimaryItem call reports its page, even
	 * page 0.
	 */
	private int mCurrentPosition = -1;
	private OnItemChangeListener mOnItemChangeListener;

	public BasePagerAdapter(Context context, List<String> resources) {
		mContext = context;
		mResources = resources;
	}

	public void setOnItemChangeListener(OnItemChangeListener listener) {
		mOnItemChangeListener = listener;
	}

	@Override
	public int getCount() {
		return mResources == null ? 0 : mResources.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TouchImageView iv = new TouchImageView(mContext);
		iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(iv);
		String url = ImgUrlManager.getInstance(mContext).getUrl(mResources.get(position),
				ImgUrlManager.CONTENT_640);
		// A null or empty url shows the shadow drawable at once; a failed Picasso load falls back
		// to the same drawable.
		if (url == null || url.length() == 0)
			iv.setImageResource(R.drawable.shadow);
		else
			Picasso.with(mContext).load(url).error(R.drawable.shadow).into(iv);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Cancelling first keeps a load still in flight from filling a view the pager has dropped.
		Picasso.with(mContext).cancelRequest((TouchImageView) object);
		container.removeView((View) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// Set on every call, before the position check, so the pager's view is updated even when
		// the listener is not called.
		if (container instanceof GalleryViewPager)
			((GalleryViewPager) container).mCurrentView = (TouchImageView) object;
		if (mCurrentPosition == position)
			return;
		mCurrentPosition = position;
		if (mOnItemChangeListener != null)
			mOnItemChangeListener.onItemChange(position);
	}
}
