/*
 * Shows a two-page ViewPager of six-column face grids and reports the text of a tapped face to one
 * OnFaceClick listener. Both grids use this view as their item-click handler, and the FaceAdapter
 * each one holds decides the string. Page selection swaps the colors of two indicator views so the
 * current page's view is highlighted.
 */
package com.pelredor.neo.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.pelredor.neo.R;
import com.pelredor.neo.adapter.FaceAdapter;
import com.pelredor.neo.adapter.ViewPagerAdapter;

public class FaceView extends RelativeLayout implements AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener {
	
	private OnFaceClick listener ;
	/**
	 * Indicator views indexed by page position; only positions 0 and 1 exist.
	 */
	private View[] v = new View[2] ;

	public FaceView(Context context) {
		super(context);
		initView();
	}
	public FaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public FaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	/**
	 * Called by every constructor; calling it again would add a second panel.
	 */
	public void initView() {
		Context context = getContext() ;
		View mContainer = LayoutInflater.from(context).inflate(R.layout.facepanel, null) ;
		addView(mContainer) ;
		ViewPager vp = (ViewPager) mContainer.findViewById(R.id.facelist) ;
		v[0] = findViewById(R.id.v1) ;
		v[1] = findViewById(R.id.v2) ;
		vp.setOnPageChangeListener(this);
		ViewPagerAdapter mAdapter = new ViewPagerAdapter() ;
		vp.setPageMargin(0) ;

		GridView gridView = new GridView(context);
		gridView.setBackgroundResource(android.R.color.background_dark);
		gridView.setGravity(Gravity.CENTER);
		gridView.setCacheColorHint(0);
		gridView.setColumnWidth(64);
		gridView.setHorizontalSpacing(4);
		gridView.setNumColumns(6);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		// The second FaceAdapter argument differs per grid, 0 here and 1 for the second page.
		gridView.setAdapter(new FaceAdapter(context,0));
		gridView.setOnItemClickListener(this);
		mAdapter.getmListViews().add(gridView) ;
		
		GridView gridView2 = new GridView(context);
		gridView2.setAdapter(new FaceAdapter(context,1));
		gridView2.setBackgroundResource(android.R.color.background_dark);
		gridView2.setGravity(Gravity.CENTER);
		gridView2.setCacheColorHint(0);
		gridView2.setColumnWidth(64);
		gridView2.setNumColumns(6);
		gridView2.setHorizontalSpacing(4);
		gridView2.setOnItemClickListener(this);
		gridView2.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		
		mAdapter.getmListViews().add(gridView2) ;
		
		vp.setAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads the adapter of whichever grid was tapped, so one handler serves both pages.
		FaceAdapter mAdapter = (FaceAdapter) parent.getAdapter() ;
		String txt = mAdapter.getItem(position) ;
		// Without a listener the tap is dropped.
		if(listener!=null) listener.didFaceClick(txt) ;
	}
	
	public void setOnFaceClickListener(OnFaceClick l){
		listener = l ;
	}
	
	public interface OnFaceClick{
		public void didFaceClick(String text) ;
	}
	@Override
	public void onPageScrollStateChanged(int position) {
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onPageSelected(int position) {
		// Position 0 highlights v[0] and dims v[1]; any other position highlights v[position] and
		// dims v[0], so a third page would index past the array.
		if(position==0){
			v[position].setBackgroundResource(R.color.textColor) ;
			v[1].setBackgroundResource(R.color.bgColor) ;
		}else{
			v[position].setBackgroundResource(R.color.textColor) ;
			v[0].setBackgroundResource(R.color.bgColor) ;
		}
	}

}
