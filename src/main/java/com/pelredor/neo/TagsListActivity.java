/*
 * Shows a tag list in the fl_root container. With no "nick" extra it hosts a MyFragment for the
 * current user and offers a tag-now menu item. With "nick" it hosts a TagFragment for the user
 * given by "quid". The tag-now item and btntagnow clicks toggle a popup (d_posttag) that is built
 * once, added to the root RelativeLayout, and afterwards only shown or hidden; its two rows open
 * WebToTagActivity or TagNowActivity and finish this screen. Any other click, and item clicks
 * reported through MyFragment.ClickListener, hide the popup.
 */
package com.pelredor.neo;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import com.pelredor.neo.fragment.MyFragment;
import com.pelredor.neo.fragment.TagFragment;
import com.pelredor.neo.utils.IconDrawable;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.SmartBarUtils;

public class TagsListActivity extends BaseSlideBackActivity 
	implements View.OnClickListener, MyFragment.ClickListener{

	// oneself's tags list
	MyFragment mf;
	// other one's tags list
	private String nick;
	private String quid;
	private View d_posttag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_tagslist);

		Bundle b = getIntent().getExtras();
		// nick and quid are read only when "quid" is present, so an intent carrying "nick" alone
		// still shows the current user's own tags.
		if (b!= null && b.containsKey("quid")){
			quid = b.getString("quid");
			nick = b.getString("nick");
		}

		FragmentManager fm = getSupportFragmentManager();
		ActionBar ab = getSupportActionBar();
		ab.show();
		// The mode depends on nick alone: an intent with "quid" but no "nick" value also ends up
		// on the own-tags branch.
		if (nick == null){
			ab.setTitle(R.string.mytag);
			mf = new MyFragment(this);
			fm.beginTransaction().add(R.id.fl_root, mf).commit();
		} else {
			// The title is the nick followed directly by the onestags string, with no separator
			// added here.
			String t = nick + this.getString(R.string.onestags);
			ab.setTitle(t);
			TagFragment tf = new TagFragment();
			Bundle bd = new Bundle();
			bd.putString("uid", quid);
			bd.putInt("type", 8);
			tf.setArguments(bd);
			fm.beginTransaction().add(R.id.fl_root, tf).commit();
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mf != null){
			MyApp app = (MyApp)this.getApplicationContext();
			MLog.e("", "app.getBool(R.string.key_refreshtag)=" + app.getBool(R.string.key_refreshtag));
			// The flag is cleared before the reload, so one raised flag triggers exactly one
			// reload on the next resume.
			if (app.getBool(R.string.key_refreshtag)){
				app.setBool(R.string.key_refreshtag, false);
				mf.loadData(false);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// The tag-now menu exists only in own-tags mode, so action_tagnow can only be selected
		// there.
		if (nick == null){
			getMenuInflater().inflate(R.menu.allmytags, menu);
			MenuItem tagnowItem = (MenuItem)menu.findItem(R.id.action_tagnow);
			tagnowItem.setIcon(new IconDrawable(this, this.getString(R.string.icon_tagnow)));
		}
        return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case R.id.action_tagnow:
        	// Toggle: a popup that is not built yet or is GONE gets shown; any other visibility
        	// hides it.
        	if (d_posttag == null) 
        		showPostTagDialog();
        	else if (d_posttag.getVisibility() == View.GONE) {
        		showPostTagDialog();
        	} else {
        		d_posttag.setVisibility(View.GONE);
        	}

        	break;
        }
        
		// Every item, including a handled action_tagnow, is still passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Hides the popup only if it has been built and is currently visible; it is called when
	 * MyFragment reports an item click.
	 */
	private void closeIfOpen() {
		if ((d_posttag != null) && (d_posttag.getVisibility() == View.VISIBLE)) {
			d_posttag.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("deprecation")
	private void showPostTagDialog() {
		// The popup view is built and added to root only once; later calls only make it visible
		// again and reattach the row listeners.
		if (d_posttag == null){
			RelativeLayout root = (RelativeLayout) this.findViewById(R.id.root);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			// if there are Smart Bar, use correct parameters
			boolean hassb = SmartBarUtils.hasSmartBar();
			// With a SmartBar the popup is anchored bottom-right, otherwise top-right; setMargins
			// takes pixels, so the 6 is not density-scaled.
			if (hassb) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			} else {
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			
			lp.setMargins(6, 6, 6, 6);
			// Inflated with no parent, so the LayoutParams given to addView below are the ones
			// that apply.
			d_posttag = LayoutInflater.from(this).inflate(R.layout.d_posttag, null);
			Typeface tf = ((MyApp)(getApplicationContext())).getTypeface();
			TextView icon_web = (TextView)d_posttag.findViewById(R.id.tv_icon_webpage);
			TextView icon_write = (TextView)d_posttag.findViewById(R.id.tv_icon_write);
			icon_web.setTypeface(tf);
			icon_write.setTypeface(tf);

			root.addView(d_posttag, lp);
		}

		d_posttag.setVisibility(View.VISIBLE);
		// These rows are looked up through the activity's view tree, so the lookup only finds them
		// after d_posttag has been added to root.
		this.findViewById(R.id.ll_webpage).setOnClickListener(this);
		this.findViewById(R.id.ll_write).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Any click other than btntagnow hides an open popup first; the ll_webpage and ll_write
		// cases therefore find it already hidden.
		if (v.getId() != R.id.btntagnow)
			if ((d_posttag != null) && (d_posttag.getVisibility() == View.VISIBLE)) {
				d_posttag.setVisibility(View.GONE);
			}
		
		switch (v.getId()) {
		case R.id.btntagnow :
			if (d_posttag == null) 
        		showPostTagDialog();
        	else if (d_posttag.getVisibility() == View.GONE) {
        		showPostTagDialog();
        	} else {
        		d_posttag.setVisibility(View.GONE);
        	}
			break;
		case R.id.ll_webpage:
			d_posttag.setVisibility(View.GONE);
			startActivity(new Intent(TagsListActivity.this, WebToTagActivity.class));
			// finish() removes this screen, so backing out of the web-to-tag screen does not
			// return here.
			finish();
			break;
			
		case R.id.ll_write:
			d_posttag.setVisibility(View.GONE);
			Intent itw = new Intent();
			itw.setClass(TagsListActivity.this, TagNowActivity.class);
			// sbhide is passed as false to TagNowActivity.
			itw.putExtra("sbhide", false);
			startActivity(itw);
			finish();
			break;
		}
	}

	@Override
	public void onItemClick() {
		closeIfOpen();
	}
}
