/*
 * Base activity that styles the window and action bar and adds a swipe-to-finish gesture through
 * SwipeBackActivityHelper. onCreate applies the translucent and smart-bar options, creates the
 * helper, then colors the action bar. onPostCreate lets the helper finish its setup, and view
 * lookups fall back to the helper's layout. The home button finishes the activity, and Tip shows
 * short toasts.
 */
package com.pelredor.neo;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import com.pelredor.neo.swipeback.SwipeBackActivityBase;
import com.pelredor.neo.swipeback.SwipeBackActivityHelper;
import com.pelredor.neo.swipeback.SwipeBackLayout;
import com.pelredor.neo.utils.IconDrawable;
import com.pelredor.neo.utils.SmartBarUtils;

public class BaseSlideBackActivity extends AppCompatActivity implements
		SwipeBackActivityBase {
	private SwipeBackActivityHelper mHelper;
	public boolean SBHide = true; //hide smart bar?
	/**
	 * Both flags are read in onCreate, so a subclass must set them in its field initializers or
	 * before calling super.onCreate.
	 */
	public boolean translucent = false; //translucent status and navigation bars?

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        if(translucent && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)) {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // Window features have to be requested before content is set, so this runs ahead of
        // super.onCreate.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
        if(SmartBarUtils.hasSmartBar()){
        	if(SBHide) {
        		getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
        	}
        	if( null != getActionBar()){
        		SmartBarUtils.setBackIcon(getActionBar(), new IconDrawable(this, getString(R.string.icon_arrowleft)));
        	}
        }
		mHelper = new SwipeBackActivityHelper(this);
		mHelper.onActivityCreate();
		ActionBar ab = getSupportActionBar();
		if(null != ab) {
			ColorDrawable drawable = new ColorDrawable(0xff45afa5);
			ab.setBackgroundDrawable(drawable);
    			ab.setDisplayShowHomeEnabled(false);
    			ab.setDisplayHomeAsUpEnabled(true);
    			ab.setDisplayUseLogoEnabled(false);
			ab.setSplitBackgroundDrawable(drawable);
		}

        // getIdentifier returns 0 when the platform has no such id; then no view is found and the
        // title keeps its default style.
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView v = (TextView) findViewById(titleId);
		if (v != null) {
			v.setTextColor(Color.WHITE);
			v.setTextSize(20f);
		}
	}

	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		if (v == null)
			return mHelper.findViewById(id);
		return v;
	}

	@Override
	public void scrollToFinishActivity() {
        // The window is made translucent first so whatever lies below shows while the layout
        // slides away.
        SwipeBackActivityHelper.convertActivityToTranslucent(this);
		getSwipeBackLayout().scrollToFinishActivity();
	}

	@Override
	public SwipeBackLayout getSwipeBackLayout() {
		return mHelper.getSwipeBackLayout();
	}

	@Override
	public void setSwipeBackEnable(boolean enable) {
		getSwipeBackLayout().setEnableGesture(enable);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mHelper.onPostCreate();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;
        // Home finishes the activity and reports the item handled by returning true.
        if(item.getItemId() == android.R.id.home){
            finish();
        } else {
            b = super.onOptionsItemSelected(item);
        }
        return b;
	}
	
    public void Tip(CharSequence str){
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }
	
    public void Tip(int str){
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

}
